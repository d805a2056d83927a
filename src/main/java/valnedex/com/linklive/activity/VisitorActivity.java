/*
 * Collects the details for a visitor pass and hands them to a preview screen. On start it fills
 * the start and end fields with the current time and the same time one day later. When the network
 * is up, it loads the user's accepted keys in the background and shows the first key's community
 * name and room address as the default pass area. Tapping a time field opens a date dialog and
 * then a time dialog; tapping the pass area opens a list chooser whose chosen position comes back
 * in onActivityResult. Tapping the preview card checks the fields and starts VisitorResultActivity
 * with a TemporaryVisitor built from the selected key.
 */
package valnedex.com.linklive.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import com.loopeer.shadow.ShadowView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import valnedex.com.linklive.R;
import valnedex.com.linklive.bean.Key;
import valnedex.com.linklive.bean.TemporaryVisitor;
import valnedex.com.linklive.utils.CalendarUtil;
import valnedex.com.linklive.utils.DateTimeUtil;
import valnedex.com.linklive.utils.HttpUtil;
import valnedex.com.linklive.utils.MobileUtil;
import valnedex.com.linklive.utils.NetworkUtil;

/**
 * 访客通行码功能
 */
public class VisitorActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the pass-area list chooser, matched again in onActivityResult.
     */
    private static final int ITEM_SELECT_CODE=0X01;

    private ShadowView mPreviewCV;
    private TextView mTitleTV,mMenuTV,mStartPicker,mEndPicker, mCardTV, mInviteTV, mPassAreaTV;
    private ImageView mBackIV;
    private RelativeLayout mSelectPassAreaRL;
    private EditText mTelephoneET,mNameET;
    private AVLoadingIndicatorView mLoadingAvi;
    /**
     * Keys whose accepted value is non-zero, filled by requestKeyList; mSelectIndex indexes into
     * it and the chooser is sent the whole list.
     */
    private ArrayList<Key> mKeyList;

    /**
     * Starts at the first key, which is also the default shown after loading, and changes only
     * when the chooser returns a position inside mKeyList.
     */
    private int mSelectIndex=0;//选中的行
    /**
     * Set to now when the page opens, and its date is replaced when a start date is picked; both
     * dialogs take their initial values from it, and the end dialog also takes its range from it.
     */
    private Calendar mCalendarToday;//当前日期

    @Override
    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.activity_visitor;
    }

    @Override
    protected void parseNonNullBundle(Bundle nonNullBundle) {

    }

    @Override
    protected void initDataIgnoreUi() {
        mKeyList=new ArrayList<>();
    }

    @Override
    protected void viewAffairs() {
        mTitleTV=fvb(R.id.toolbar_title);
        mBackIV=fvb(R.id.toolbar_back);
        mPreviewCV=fvb(R.id.card_view);
        mCardTV=fvb(R.id.text_view);
        mInviteTV=fvb(R.id.tv_invite);
        mPassAreaTV=fvb(R.id.tv_pass_area);
        mSelectPassAreaRL=fvb(R.id.rl_right);
        mMenuTV=fvb(R.id.toolbar_menu);
        mStartPicker=fvb(R.id.tv_select_start);
        mEndPicker=fvb(R.id.tv_select_end);
        mTelephoneET=fvb(R.id.edit_text_telephone);
        mNameET=fvb(R.id.edit_text_name);
        mLoadingAvi=fvb(R.id.avi);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mPreviewCV.setOnClickListener(this);
        mSelectPassAreaRL.setOnClickListener(this);
        mMenuTV.setOnClickListener(this);
        mStartPicker.setOnClickListener(this);
        mEndPicker.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.visitor_title);
        mCardTV.setText(R.string.pass_port_preview);
        mMenuTV.setText(R.string.visitor_record);
        // The inviter is the stored nick name, or an empty string if none is saved.
        mInviteTV.setText(mPreferencesManager.get("nick_name",""));//邀请人

        mCalendarToday=Calendar.getInstance();

        //开始时间为当前日期
        Calendar endCalendar=increaseCalendarDays(mCalendarToday,1);
        int hour=mCalendarToday.get(Calendar.HOUR_OF_DAY);
        int minute=mCalendarToday.get(Calendar.MINUTE);
        // Calendar months are zero-based, hence the +1. No field is zero-padded, so a minute of 5
        // is written as ':5:00'. The end keeps the same hour and minute, one day later.
        String startTime=mCalendarToday.get(Calendar.YEAR)+"-"+(mCalendarToday.get(Calendar.MONTH)+1)+"-"+mCalendarToday.get(Calendar.DAY_OF_MONTH)+" "+hour+":"+minute+":00";
        String endTime=endCalendar.get(Calendar.YEAR)+"-"+(endCalendar.get(Calendar.MONTH)+1)+"-"+endCalendar.get(Calendar.DAY_OF_MONTH)+" "+hour+":"+minute+":00";
        mStartPicker.setText(startTime);
        mEndPicker.setText(endTime);

        // Without a connection the key list stays empty, so the pass-area chooser later reports
        // that no area can be accessed.
        if (NetworkUtil.isNetworkConnected(getApplicationContext())){
            requestKeyList();
        }else{
            Toast.makeText(getApplicationContext(), R.string.app_network_offline, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.card_view://预览通行码
                //开始时间不能大于结束时间
                Date startDate=DateTimeUtil.string2Date(mStartPicker.getText().toString(),
                        DateTimeUtil.YYYY_MM_DD_HH_MM_SS);
                Date endDate=DateTimeUtil.string2Date(mEndPicker.getText().toString(),
                        DateTimeUtil.YYYY_MM_DD_HH_MM_SS);
                // Equal start and end times pass; only a start strictly later than the end is
                // rejected.
                if (startDate.after(endDate)){
                    Toast.makeText(getApplicationContext(),R.string.date_error_tip,Toast.LENGTH_SHORT).show();
                    return;
                }

                String passArea=mPassAreaTV.getText().toString();
                String name=mNameET.getText().toString();
                String telephone=mTelephoneET.getText().toString();
                if (!MobileUtil.isMobileNO(telephone)){//姓名可以为空，手机号不能为空
                    Toast.makeText(getApplicationContext(), R.string.visitor_telephone_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The visitor's number may not be the logged-in user's own stored telephone.
                if (mPreferencesManager.get("telephone","").equals(telephone)){
                    Toast.makeText(getApplicationContext(),R.string.incorrect_telephone_share_self, Toast.LENGTH_SHORT).show();
                    return;
                }

                // In this class the pass area text is set only from mKeyList entries, either by
                // the key load or by the chooser result.
                if (TextUtils.isEmpty(passArea)){
                    Toast.makeText(getApplicationContext(),R.string.app_info_incomplete,Toast.LENGTH_SHORT).show();
                    return;
                }

                //数据完整，进入访客通行码预览界面
                Key key=mKeyList.get(mSelectIndex);
                // The community comes from the selected key, while the pass area is the displayed
                // text, made of community name plus room address.
                TemporaryVisitor visitor=new TemporaryVisitor();
                visitor.setCommunityId(key.getCommunityId());
                visitor.setCommunityName(key.getCommunityName());
                visitor.setPassArea(passArea);
                // An empty name is stored as the placeholder '无'.
                visitor.setVisitorName(TextUtils.isEmpty(name)?"无":name);
                visitor.setVisitorTelephone(telephone);
                visitor.setStartTime(mStartPicker.getText().toString());
                visitor.setEndTime(mEndPicker.getText().toString());
                // Each preview gets a use count of six, passed as a string.
                visitor.setUseCount("6");

                Intent intent=new Intent(this,VisitorResultActivity.class);
                // Passing the visitor as an Intent extra requires TemporaryVisitor to be
                // Serializable or Parcelable.
                intent.putExtra("data",visitor);
                startActivity(intent);
                break;
            // The chooser gets the list and the current position so it can mark the current
            // choice; its answer returns through onActivityResult with ITEM_SELECT_CODE.
            case R.id.rl_right://选择通行权限
                if (!mKeyList.isEmpty()){
                    Intent item=new Intent(this,ListSelectActivity.class);
                    item.putExtra("title", getResources().getString(R.string.select_pass_area));
                    item.putExtra("list",mKeyList);
                    item.putExtra("position",mSelectIndex);
                    startActivityForResult(item,ITEM_SELECT_CODE);
                }else{
                    Toast.makeText(getApplicationContext(), R.string.no_area_can_be_access, Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.toolbar_menu:
                Intent recordIntent=new Intent(this,VisitorRecordActivity.class);
                startActivity(recordIntent);
                break;
            case R.id.tv_select_start:
            case R.id.tv_select_end://选择时间
                // Both fields share one dialog. The clicked view id decides which field is
                // written, and only the start updates mCalendarToday. The month is zero-based,
                // hence month + 1.
                DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        String selectTimeString = year + "-" + (month + 1) + "-" + dayOfMonth;

                        //设置开始日期
                        if (v.getId() == R.id.tv_select_start){
                            // Only the date is replaced. The time of day already in mCalendarToday
                            // is kept and is used again as the time dialog's initial value.
                            mCalendarToday.set(year, month, dayOfMonth);
                        }

                        //选择的是年月日，还需要选择时分
                        showTimePicker(selectTimeString,v.getId());
                    }
                }, mCalendarToday.get(Calendar.YEAR), mCalendarToday.get(Calendar.MONTH), mCalendarToday.get(Calendar.DAY_OF_MONTH));

                //设置开始和结束时间的范围
                // The start can be any day from today on; the end starts at the chosen start
                // (mCalendarToday) and is further capped at two days after that date.
                datePickerDialog.getDatePicker().setMinDate(v.getId() == R.id.tv_select_start
                        ? System.currentTimeMillis() : mCalendarToday.getTimeInMillis());//当天日期
                if (v.getId()==R.id.tv_select_end){//结束时间只能选两天以内
                    // For example, with a start on the 10th, the end dialog allows days from the
                    // 10th to the 12th.
                    Calendar calendar=increaseCalendarDays(mCalendarToday,2);
                    datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
                }

                datePickerDialog.show();
                break;
        }
    }

    /*************************** 接收返回的数据  *************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser leaves both the selection and the text unchanged.
        if (resultCode==RESULT_OK){
            switch (requestCode){
                case ITEM_SELECT_CODE:
                    // A missing position reads as 0, and positions outside mKeyList are ignored.
                    int position=data.getIntExtra("position",0);
                    if (position>=0&&position<mKeyList.size()){
                        mSelectIndex=position;
                        // This uses the same text format as the default set in requestKeyList.
                        mPassAreaTV.setText(mKeyList.get(position).getCommunityName()+mKeyList.get(position).getRoomAddress());//设置地址
                    }
                    break;
            }
        }
    }

    /****************************  自定义方法 **************************/

    /**
     * 根据给定的日期增加一定的天数
     */
    private Calendar increaseCalendarDays(Calendar calendar,int incDays){
        // The result starts as now, so it carries the current time of day rather than the input's;
        // only its year, month and day are set below.
        Calendar resultCalendar=Calendar.getInstance();

        int year=calendar.get(Calendar.YEAR);
        int month=calendar.get(Calendar.MONTH);
        // The days are added straight to the day of month. On overflow, the excess over
        // CalendarUtil.getMaxDayOfCurrentMonth() becomes the day of the next month: day 30 plus 2,
        // with a maximum of 31, gives day 1 of the following month.
        int dayOfMonth=calendar.get(Calendar.DAY_OF_MONTH)+incDays;

        if (dayOfMonth > CalendarUtil.getMaxDayOfCurrentMonth()){//进位下一个月
            dayOfMonth=dayOfMonth-CalendarUtil.getMaxDayOfCurrentMonth();//加上溢出的天数
            month=month+1;
            if (month>12){
                year=year+1;
                month=1;
            }
        }

        resultCalendar.set(year,month,dayOfMonth);

        return resultCalendar;
    }

    /**
     * 请求获取key list，并设置默认选中的地址
     */
    private void requestKeyList(){
        // A visible loading indicator means a request is already running, so no second one starts.
        if (mLoadingAvi.isShown()){//界面正在加载中
            return;
        }

        mLoadingAvi.smoothToShow();
        mCoreContext.executeAsyncTask(()->{//获取key list
            List<Key> keys= HttpUtil.httpRequestKeyList(mHttpService,mPreferencesManager);
            mKeyList.clear();
            for (Key key:keys){
                // Keys whose accepted value is 0 are left out, so they can be neither chosen nor
                // used for a preview.
                if (key.getAccepted()!=0){
                    mKeyList.add(key);//添加
                }
            }

            // The toast and the view changes must run on the UI thread, so they are posted back
            // from the background task.
            runOnUiThread(()->{
                if (mKeyList.isEmpty()){
                    Toast.makeText(getApplicationContext(),R.string.home_no_key_tips,Toast.LENGTH_SHORT).show();
                }else {//获取成功
                    // Index 0 is shown by default, which matches the initial mSelectIndex.
                    mPassAreaTV.setText(mKeyList.get(0).getCommunityName()+mKeyList.get(0).getRoomAddress());//设置默认选中的第一项
                }

                mLoadingAvi.smoothToHide();
            });

        });
    }


    /***
     * 显示时间选择器,并设置相关字段的值为选择的时间
     */
    private void showTimePicker(final String selectDate,@IdRes final int viewId) {
        // The date dialog changes only the date of mCalendarToday, so these values are the time
        // the page was opened.
        int hour=mCalendarToday.get(Calendar.HOUR_OF_DAY);
        int minute=mCalendarToday.get(Calendar.MINUTE);
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // As with the initial values, nothing is zero-padded: 9:05 becomes '9:5:00'.
                String selectTimeString = hourOfDay + ":" + minute + ":" + "00";
                // Any id other than the start field writes to the end field.
                if (viewId==R.id.tv_select_start){
                    mStartPicker.setText(selectDate + " " + selectTimeString);
                }else{
                    mEndPicker.setText(selectDate + " " + selectTimeString);
                }
            }
        }, hour, minute,true);
        timePickerDialog.show();
    }
}
