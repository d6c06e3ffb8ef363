/*
 * Main screen: sizes and places a start button relative to the screen, requests location and
 * storage permissions at creation, and opens StartActivity when the button is tapped. Permission
 * results arrive in onRequestPermissionsResult and are copied into public static flags that other
 * code can read.
 */
package com.telvatix.hs.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.telvatix.hs.R;
import com.telvatix.hs.utils.ScreenDesUtil;
import com.telvatix.hs.utils.WifiStateReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面
 */
public class MainActivity extends Activity implements View.OnClickListener {
    private int width;
    private int height;
    private TextView start;
    private static final String TAG = "MainActivity";
    //判断是否是有线连接上来的
    public final static String ISLOGIC = "isLogic";


    /**
     * Set from the fine-location result in verifyPermissions, and false until a result arrives.
     */
    public static boolean bleEnable = false;
    /**
     * Request code for the permission request. Results with other codes are ignored.
     */
    private static final int eBle_PermissionId = 104;
    //6.0 动态授权
    protected String[] blePermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Returns true only when no permission in the array is reported denied. Otherwise, if force is
     * set, it asks for just the denied ones, and the answer comes later through
     * onRequestPermissionsResult, not through this return value.
     */
    private  boolean checkBleEnable(String[] permissions, int eRequestId, boolean force){
        boolean bPermissionEnable = false;

        List<String> deniedPermissions = findDeniedPermissions(permissions);
        if(deniedPermissions == null || deniedPermissions.size() < 1) bPermissionEnable = true;
        if(!bPermissionEnable && force){
            ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[deniedPermissions.size()]), eRequestId);
        }
        return bPermissionEnable;
    }
    /*
     请求 permission 权限，如果我们之前已经拒绝了，那么系统会以对话框的形式提示用户，并且在用户点
    拒绝的时候，如果再次勾选"不再询问"，则下次再次调用则不会出现对话框，然后直接回到这个方法调用 onRequestPermissionsResult
    这个方法，并且grantResult参数都是PackageManager.PERMISSION_DENIED*/




    public void checkBleEnable(){
        // Asks only while the instance flag BleEnable is false. That flag is separate from the
        // static bleEnable and holds only the immediate check, so it stays false after a later
        // grant.
        if(!BleEnable) {
            BleEnable = checkBleEnable(blePermissions, eBle_PermissionId, true);
            Log.d(TAG, "onCreate: BleEnable:"+BleEnable);
        }
    }
    /**
     * A permission counts as denied when it is not granted or when
     * shouldShowRequestPermissionRationale is true for it. The list is never null, and an empty
     * list means all are granted.
     */
    private  List<String> findDeniedPermissions( String[] permission){
        List<String> deniedPermissions = new ArrayList<>();
        for(String value: permission) {
            if (ContextCompat.checkSelfPermission(this, value)!= PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, value)) {
                deniedPermissions.add(value);
            }
        }
        return deniedPermissions;
    }

    private boolean BleEnable = false;
    public static boolean writeExternalEnable = false, writeContactsEnable = false, readExternalEnable = false;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 104 is handled, and the return value of verifyPermissions is not used.
        switch (requestCode){
            case eBle_PermissionId: {
                verifyPermissions(permissions, grantResults);
                break;
            }
            default:
                break;
        }
    }


    /**
     * Copies each result into the static flags. A permission not handled here, such as coarse
     * location, makes the result false without stopping the loop. Relies on permissions and
     * grantResults having the same length.
     */
    private boolean verifyPermissions(String[] permissions, int[] grantResults){
        boolean handled = true;
        if(permissions != null && grantResults != null){
            for(int i = 0; i < grantResults.length; i ++){
                if(permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    writeExternalEnable = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    Log.d(TAG, "writeExternalEnable: "+writeExternalEnable);
                }else if(permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)){
                    bleEnable = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }else if(permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)){
                    readExternalEnable = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }else if(permissions[i].equals(Manifest.permission.WRITE_CONTACTS)){
                    writeContactsEnable = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }else{
                    handled = false;
                }
            }
        }else{
            // Null arrays leave every flag unchanged.
            return false;
        }
        return handled;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

    // Order matters: width and height must be read before initLayout, and initView must find the
    // start button before initLayout and initClick use it.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    width = ScreenDesUtil.getW(this);
    height = ScreenDesUtil.getH(this);

    Log.e("MainActivity", "width " + width + " height " + height);

    initView();
    initLayout();
    initClick();

    //检测ble权限
    checkBleEnable();

    // The loop adds 0 through 9, so "sum 45" is logged.
    int sum=0;
        for(int flag=0;flag!=10;flag++){
        sum=sum+flag;
    }
        Log.e("sum","sum "+sum);
}

    private void initClick(){
        start.setOnClickListener(this);
    }

    private void initView(){
        start=findViewById(R.id.start);
    }

    private void initLayout(){

        // With a 1334 width, xtimelong is 240.12 and mwidth is 1093.88, so setFLayout gets 546.94
        // as its first argument and 80.04 as its fourth. height*0.75 is 562.5 on a 750 height.
        double xtimelong=width*0.18;
        double mwidth=width-xtimelong;

        // The text size is in pixels, so 6% of a 750 height gives 45 px.
        ScreenDesUtil.setFLayout(mwidth/2.0, height*0.75, xtimelong, xtimelong/3.0, start);

        //设置字体大小
        start.setTextSize(TypedValue.COMPLEX_UNIT_PX,height*0.06f);



    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.start){
            Intent intent=new Intent(MainActivity.this,StartActivity.class);

            //判断是否是有线连接
            int getip = WifiStateReceiver.getIpAddress(this);
            // The ISLOGIC extra is 1 when getIpAddress returns 1 and 2 for any other value.
            if(getip == 1){
                intent.putExtra(ISLOGIC,1);
            }else{
                intent.putExtra(ISLOGIC,2);
            }
            startActivity(intent);
        }
    }
}
