/*
 * Shows a share sheet anchored to the bottom of the screen and turns a tap on one of its rows into
 * a single callback. onCreateDialog builds the dialog from the share layout. initShareDfView
 * points the cancel text and every platform row at this fragment's onClick. onClick dismisses
 * first, then hands the chosen Define.ShareItem code and a picture flag to the listener set
 * through setOnClickShareItemListener. isWXAppInstalled is a separate check that callers can run
 * before offering WeChat sharing.
 */
package com.ixnozo.widget;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixnozo.Activity.MyApplication;
import com.ixnozo.Activity.R;
import com.ixnozo.common.Define;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 选择分享的平台
 */

public class ShareDialogFragment extends DialogFragment implements View.OnClickListener {

    public OnClickShareItemListener onClickShareItemListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog returned by onCreateDialog is built with its own theme, R.style.share_df, not
        // with the one passed here.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_NoActionBar);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        final Dialog dialog = new Dialog(getActivity(), R.style.share_df);
        View layout = View.inflate(getActivity(), R.layout.share_df_view,null);
        initShareDfView(layout);
        // The no-title feature must be requested before setContentView, or the Dialog throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        // A transparent window background lets the layout's own shapes show without the default
        // dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.windowAnimations = R.style.push_anim;
        lp = window.getAttributes();
        // The window is anchored to the bottom and fills the screen, and the push_anim animation
        // set above plays as it shows and hides.
        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.FILL_PARENT;
        // setAttributes applies the gravity, size and animation changes made on lp to the window.
        window.setAttributes(lp);
        return dialog;
    }

    /**
     * Wires the cancel text and all six platform rows to onClick, which tells them apart by view
     * id. An id missing from the layout makes findViewById return null, so the setOnClickListener
     * call throws.
     */
    private void initShareDfView(View layout) {
        TextView tv_cancel_share = layout.findViewById(R.id.tv_cancel_share);
        LinearLayout ll_share_to_wx_friend = layout.findViewById(R.id.ll_share_to_wx_friend);
        LinearLayout ll_share_to_wx_circle = layout.findViewById(R.id.ll_share_to_wx_circle);
        LinearLayout ll_share_to_qq_friend = layout.findViewById(R.id.ll_share_to_qq_firend);
        LinearLayout ll_share_to_qq_zone = layout.findViewById(R.id.ll_share_to_qq_zone);
        LinearLayout ll_share_to_sina = layout.findViewById(R.id.ll_share_to_sina);
        LinearLayout ll_copy_link = layout.findViewById(R.id.ll_copy_link);
        tv_cancel_share.setOnClickListener(this);
        ll_share_to_wx_friend.setOnClickListener(this);
        ll_share_to_wx_circle.setOnClickListener(this);
        ll_share_to_qq_friend.setOnClickListener(this);
        ll_share_to_qq_zone.setOnClickListener(this);
        ll_share_to_sina.setOnClickListener(this);
        ll_copy_link.setOnClickListener(this);
    }

    /**
     * Builds a fresh IWXAPI from the application's WeChat app id on each call and asks it whether
     * the app is present. It needs the fragment to be attached, because it passes getActivity().
     */
    public boolean isWXAppInstalled(){
        String appId = MyApplication.getInstance().getWeChatOpenAppId();
        IWXAPI iwxapi = WXAPIFactory.createWXAPI(getActivity(), appId, false);
        return iwxapi.isWXAppInstalled();
    }

    /**
     * With no listener set, taps still dismiss the dialog but report nothing.
     */
    public void setOnClickShareItemListener(OnClickShareItemListener onClickShareItemListener) {
        this.onClickShareItemListener = onClickShareItemListener;
    }

    @Override
    public void onClick(View v) {
        // Dismissing before the switch closes the sheet for every tap. That includes cancel, which
        // has no case of its own and falls to default.
        dismiss();
        switch (v.getId()) {
            case R.id.ll_share_to_wx_friend:
                if (onClickShareItemListener != null) {
                    onClickShareItemListener.onClickShareItem(Define.ShareItem.WeChat.getCode(),false);
                }
                break;
            case R.id.ll_share_to_wx_circle:
                if (onClickShareItemListener != null) {
                    // Moments and Qzone pass true as isSharePic, and every other target passes
                    // false.
                    onClickShareItemListener.onClickShareItem(Define.ShareItem.Moments.getCode(),true);
                }
                break;
            case R.id.ll_share_to_qq_firend:
                if (onClickShareItemListener != null) {
                    onClickShareItemListener.onClickShareItem(Define.ShareItem.QQ.getCode(),false);
                }
                break;
            case R.id.ll_share_to_qq_zone:
                if (onClickShareItemListener != null) {
                    onClickShareItemListener.onClickShareItem(Define.ShareItem.Qzone.getCode(),true);
                }
                break;
            case R.id.ll_share_to_sina:
                if (onClickShareItemListener != null) {
                    onClickShareItemListener.onClickShareItem(Define.ShareItem.Weibo.getCode(),false);
                }
                break;
            case R.id.ll_copy_link:
                if (onClickShareItemListener != null) {
                    onClickShareItemListener.onClickShareItem(Define.ShareItem.CopyLink.getCode(),false);
                }
                break;
            default:
                break;
        }
    }


    /**
     * 获取选择平台的回调
     */
    public interface OnClickShareItemListener {
        /**
         * shareCode is the getCode() value of the chosen Define.ShareItem.
         */
        void onClickShareItem(int shareCode,boolean isSharePic);
    }


}
