/*
 * Shows Android alert dialogs for the game through one lazily created shared instance. Each call
 * stores its title, text and listeners in fields, then posts a Runnable to the activity's UI
 * thread, where an AlertDialog.Builder builds and shows the dialog. Because of that posting,
 * callers on other threads can use these methods directly. The static activity set in
 * UnityBaseActivity.onCreate must already exist before any call.
 */
package com.game.kart;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class DialogMgr {
    private static DialogMgr mInstance=null;
    private String mTitle;
    private String mMessage;
    private DialogInterface.OnClickListener mCancelListener;
    private DialogInterface.OnClickListener mOKListener;
    private DialogInterface.OnKeyListener mKeyListener;
    public static DialogMgr GetInstance(){
        if (mInstance == null){
            mInstance = new DialogMgr();
        }
        return mInstance;
    }
    public void OpenQueryDialog(String title, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener,DialogInterface.OnKeyListener keyListener){
        mTitle = title;
        mMessage = message;
        mOKListener = okListener;
        mCancelListener = cancelListener;
        mKeyListener = keyListener;
        UnityBaseActivity.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder =new AlertDialog.Builder(UnityActivity.mActivity);
                builder.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("Ok", okListener)
                        .setNegativeButton("Cancel", cancelListener);
                // A null key listener keeps the default key handling, so the back key closes the
                // dialog as usual.
                if (keyListener != null){
                    builder.setOnKeyListener(keyListener);
                }
                AlertDialog dialog= builder.create();
                dialog.show();
            }
        });

    }
    public void OpenTips(String title, String content, DialogInterface.OnClickListener okListener){
        mTitle=title;
        mMessage= content;
        mOKListener=okListener;
        UnityBaseActivity.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder=new AlertDialog.Builder(UnityBaseActivity.mActivity);
                // Only a positive button is added. A null okListener still gives an Ok button, and
                // that button simply dismisses the dialog.
                AlertDialog dialog=builder.setTitle(title).setMessage(content).setPositiveButton("Ok",okListener).create();
                dialog.show();
            }
        });

    }
}
