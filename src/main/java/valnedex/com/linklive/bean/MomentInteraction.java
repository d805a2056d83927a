/*
 * Carries the parameters of a paged moments request: an action type, a page number and size, two
 * free string fields and an arbitrary data object. increaseOnePage moves the page forward on this
 * same instance.
 */
package valnedex.com.linklive.bean;

public class MomentInteraction {
    /**
     * 数据类型
     */
    @ActionType
    private int actionType = ActionType.MOMENT_DATA_LIST;
    /**
     * 当前页数
     */
    private int currentPage;
    /**
     * 请求附带的数据
     */
    private Object data;
    /**
     * 自定义参数1
     */
    private String field0;
    /**
     * 自定义参数2
     */
    private String field1;
    /**
     * 每页个数
     */
    private int pageSize;

    /**
     * Starts at page 1 with 20 items per page; actionType keeps its field default,
     * MOMENT_DATA_LIST.
     */
    public MomentInteraction() {
        this.currentPage = 1;
        this.pageSize = 20;
    }

    /**
     * Takes both values as given, with no check for zero or negative numbers.
     */
    public MomentInteraction(int currentPage, int pageSize) {
        this.currentPage = currentPage;
        this.pageSize = pageSize;
    }

    /**
     * 增加一页的页码
     */
    public MomentInteraction increaseOnePage() {
        // Mutates and returns this same object, so calls can chain; page 1 becomes 2.
        currentPage++;
        return this;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getField0() {
        return field0;
    }

    public void setField0(String field0) {
        this.field0 = field0;
    }

    public String getField1() {
        return field1;
    }

    public void setField1(String field1) {
        this.field1 = field1;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    /**
     * Annotation type holding the three action codes 0, 1 and 2 as constants; it also marks the
     * actionType field.
     */
    public @interface ActionType {
        int MOMENT_DATA_LIST = 0;
        int MOMENT_LIKE = 1;
        int MOMENT_COMMENT = 2;
    }

}
