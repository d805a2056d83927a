/*
 * Envelope for a server reply. The payload is an untyped Object, and the paging and token fields
 * are filled only by some replies. isSuccess compares code against CodeConst.CODE_OK, so callers
 * check it before reading data.
 */
package valnedex.com.linklive.bean;

import valnedex.com.linklive.constant.CodeConst;

/**
 * 服务器响应：{"code","msg","status","data","currentPage","totalPage","accessToken"}
 */
public class HttpResponse {
    /**
     * 结果码，"0000"为成功，"0007"为登录过期
     */
    private String code;
    private String msg;
    /**
     * 服务器状态，非空且不为"200"时表示服务器不可用
     */
    private String status;
    /**
     * Untyped; the caller converts it to the bean type it expects.
     */
    private Object data;
    /**
     * Boxed Integers, so null means the reply carried no paging information.
     */
    private Integer currentPage;
    private Integer totalPage;
    /**
     * 登录成功时返回的令牌
     */
    private String accessToken;

    /**
     * The constant comes first in equals, so a null code returns false instead of throwing.
     */
    public boolean isSuccess() {
        return CodeConst.CODE_OK.equals(code);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Integer getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(Integer currentPage) {
        this.currentPage = currentPage;
    }

    public Integer getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(Integer totalPage) {
        this.totalPage = totalPage;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
