/*
 * Base activity for the billing activity, holding setup shared with the game engine. onCreate
 * publishes the instance in the static mActivity, which DialogMgr and the billing code read. It
 * also keeps the screen on and loads key-value settings from the kart.conf asset, which GetAppID
 * and GetChannelID read with defaults. The other public methods give device info through Utils, a
 * one-time copy of the android asset folder, and an exit confirmation. SendMessage forwards a
 * method name and string to the KartJava object in the engine.
 */
package com.game.kart;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class UnityBaseActivity extends UnityPlayerActivity {
    private static final String TAG = "UnityBaseActivity";
    public
    static Activity mActivity=null;
    /**
     * Name of the engine object that receives every SendMessage call.
     */
    public final String UNITY_OBJ_NAME = "KartJava";
    private Properties mProperties = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  //应用开启后屏幕常亮
        InitGame();
    }
    public String GetUUID(){
        return Utils.GetUUID(this);
    }
    public String GetTotalMemory(){
        return Utils.GetTotalMemory(this);
    }
    public String GetMaxCpuFreq(){
        return Utils.GetMaxCpuFreq();
    }
    public String GetAppID(){
        // Reads the settings loaded by InitGame. A missing key, or a missing or unreadable
        // kart.conf, yields the default value.
        return mProperties.getProperty("appId","001");
    }
    public String GetChannelID(){
        return mProperties.getProperty("channelId","0000001");
    }

    public boolean firstcopyAssets(String dstfolder) {
        long start=System.currentTimeMillis();
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
        Log.e(TAG,"开始检查资源是否需要更新！");
        // Defaults to true on a fresh install, so the first launch copies the assets.
        boolean first_time=prefs.getBoolean("first_time", true);
        if(first_time)
        {
            Log.e(TAG,"开始拷贝资源！");
            boolean copied=copyAssetDirToDir(this, "android", dstfolder);
            SharedPreferences.Editor pedit=prefs.edit();
            // Stores the negation of the copy result. If any file failed, first_time stays true
            // and the whole copy repeats on the next launch; after a full copy, later calls skip
            // copying.
            pedit.putBoolean("first_time", !copied);
            pedit.commit();
        }
        long end=System.currentTimeMillis();
        Log.e(TAG, end-start + "ms" );
        return true;
    }
    public boolean onExit(){
        // Only Ok has a listener, which notifies the game through onExit and then finishes. Cancel
        // just dismisses, and this method returns true before the user answers.
        DialogMgr.GetInstance().OpenQueryDialog("Message", "Are you sure you want to exit?",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SendMessage("onExit","");
                mActivity.finish();
            }
        },null,null);
        return true;
    }
    /**
     * 复制assets下目录中的所有文件到文件路径
     * @param context
     * @param src assets下文件夹的路径
     * @param dstfolder 文件的存放路径
     * @return 是否全部复制成功
     */
    private static boolean copyAssetDirToDir(Context context, String src, String dstfolder) {
        //创建目标目录
        File folder=new File(dstfolder);
        // mkdir creates only the last path level and leaves an existing folder as it is.
        folder.mkdir();

        AssetManager assetManager=context.getAssets();
        String[] files=null;
        boolean ok=true;
        try {
            files= assetManager.list(src);
            Log.e(TAG, src+": file count = "+files.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Copies only the direct entries of src, reading each file into one buffer. A failing file
        // sets ok to false, but the loop still copies the rest.
        for(String filename:files)
        {
            String name=src+"/"+filename;
            String newName=dstfolder+"/"+filename;
            try (InputStream in = context.getAssets().open(name)) {
                byte[] buffer = new byte[in.available()];
                in.read(buffer);
                File newFile = new File(newName);
                newFile.createNewFile();
                try (FileOutputStream fos=new FileOutputStream(newFile)) {
                    fos.write(buffer);
                }
            } catch (IOException e) {
                e.printStackTrace();
                ok=false;
            }
        }
        return ok;
    }
    private void InitGame(){
        mProperties = new Properties();
        try (InputStream is = getAssets().open("kart.conf")) {
            mProperties.load(is);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void SendMessage(String method, String msg){
        UnityPlayer.UnitySendMessage(UNITY_OBJ_NAME, method, msg);
    }
}
