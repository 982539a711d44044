/*
 * Lets a WebView page pick a file by opening the system chooser and later handing the chosen Uri
 * back to the page. The WebView passes a callback to onShowFileChooser or to one of the
 * openFileChooser overloads. That callback is stored, and the chooser is started through the
 * activity with FILE_SELECT_CODE. The activity result must then be passed to upload, which
 * delivers the Uri and clears the callback. The constructor also publishes the latest instance for
 * getInstance.
 */
package com.ixnozo.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ixnozo.Activity.FragmentActivityBase;

public class MyWebChromeClient extends WebChromeClient {
    private static MyWebChromeClient myWebChromeClient;
    protected FragmentActivityBase mActivity;
    public final static int FILE_SELECT_CODE=2;
    private ValueCallback<Uri> mUploadMessage=null;
    private ValueCallback<Uri[]> mUploadCallbackAboveL=null;

    public ValueCallback<Uri[]> getmUploadCallbackAboveL() {
        return mUploadCallbackAboveL;
    }

    public ValueCallback<Uri> getmUploadMessage() {
        return mUploadMessage;
    }


    public static MyWebChromeClient getInstance(){
        return myWebChromeClient;
    }

    public MyWebChromeClient(FragmentActivityBase activity)
    {
        mActivity=activity;
        myWebChromeClient = this;
    }

    public void upload(int requestCode, final int resultCode, final Intent intent)
    {
        // A cancelled or failed pick still answers the pending callback with null. Only one of the
        // two is answered, and the older-style callback is checked first.
        if (resultCode!=Activity.RESULT_OK)
        {
            if(mUploadMessage!=null){
                mUploadMessage.onReceiveValue(null);
                mUploadMessage=null;
            }
            else if(mUploadCallbackAboveL!=null){
                mUploadCallbackAboveL.onReceiveValue(null);
                mUploadCallbackAboveL=null;
            }
            return;
        }

        switch (requestCode){
            case FILE_SELECT_CODE:
                // Which callback gets the Uri depends on the running SDK level, not on which one
                // was stored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    Uri[] results = new Uri[1];
                    // Only the single Uri from getData is passed, so the array always has length
                    // 1.
                    results[0] = intent.getData();
                    if (mUploadCallbackAboveL!=null){
                        mUploadCallbackAboveL.onReceiveValue(results);
                        // Nulling the callback after use keeps a later result from answering the
                        // same request twice.
                        mUploadCallbackAboveL=null;
                    }
                }else{
                    Uri uri =intent.getData();
                    if (mUploadMessage!=null){
                        mUploadMessage.onReceiveValue(uri);
                        mUploadMessage=null;
                    }
                }
                break;
            default:
                break;
        }

    }


    public void openFileChooser(ValueCallback<Uri> uploadMessage) {
        mUploadMessage=uploadMessage;
        Intent i=new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        mActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_SELECT_CODE);
    }

    public void openFileChooser( ValueCallback uploadMsg, String acceptType ) {
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        mActivity.startActivityForResult(Intent.createChooser(i, "File Browser"), FILE_SELECT_CODE);
    }

    @Override
    public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        mActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_SELECT_CODE);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        mUploadCallbackAboveL=filePathCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        mActivity.startActivityForResult(Intent.createChooser(intent, "File Browser"), FILE_SELECT_CODE);
        // Returning true tells the WebView that this client will invoke filePathCallback itself.
        return true;
    }

}
