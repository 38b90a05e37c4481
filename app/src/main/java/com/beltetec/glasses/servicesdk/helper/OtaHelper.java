/*
 * Builds a firmware version label for the glasses from component firmware names. getInternalUIFw
 * picks a bundled asset config by glasses type, parses it as JSON, strips ".bin" from the mcu, dp
 * and dsp names into an OtaBean, and passes that to buildUpUIFw. buildUpUIFw pulls version
 * fragments out with regexes and joins them with underscores, in a layout that depends on the
 * type. buildUpFw is a simpler concatenation with no separators. If reading or parsing the config
 * throws, getInternalUIFw returns an empty string.
 */
package com.beltetec.glasses.servicesdk.helper;

import android.content.Context;
import android.text.TextUtils;

import com.beltetec.glassesdisplayplugevent.GlassesInitSetting;
import com.beltetec.logcontrol.LogControl;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class OtaHelper {
    private static final String TAG = OtaHelper.class.getSimpleName();


    /*
     * 内置 ota 升级的版本号
     * */
    public static String getInternalUIFw(Context context, int type) {
        String path = "";
        String fw_result = "";
        String _mcu = "mcu";
        String _dp = "dp";
        String _dsp = "dsp";

        // Types outside 2 to 5 leave path as the empty string. Type 1, which buildUpUIFw handles
        // specially, has no bundled config here.
        switch (type){
            case 2: //AIR
                path = "nr_ota_default/air/glasses.cfg";
                break;
            case 3: //P55
            case 4: //P55
                path = "nr_ota_default/p55/glasses.cfg";
                break;
            case 5: //Flora
                path = "nr_ota_default/flora/glasses.cfg";
                break;
        }


        try {
            InputStream in;
            in = context.getAssets().open(path);
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(isr);

            String longStr;
            StringBuilder jsonSb = new StringBuilder();
            // Every line is kept with a trailing newline; the JSON parser ignores that whitespace.
            while ((longStr = br.readLine()) != null) {
                jsonSb.append(longStr).append("\n");
            }
            LogControl.d(TAG,jsonSb.toString());
            br.close();
            in.close();

            JSONObject jsonObject = new JSONObject(jsonSb.toString());
            // getString throws if a key is missing, which ends in the catch below and returns "".
            String mcu = jsonObject.getString(_mcu).replace(".bin","");
            String dp = jsonObject.getString(_dp).replace(".bin","");
            String dsp = jsonObject.getString(_dsp).replace(".bin","");
            // lut and osd stay null here, so the general layout in buildUpUIFw skips both of those
            // parts.
            OtaBean otaBean = new OtaBean(mcu,dp,dsp);
            fw_result = buildUpUIFw(type,otaBean);
            LogControl.d(TAG,"getInternalFw: result= "+fw_result);
            return fw_result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fw_result;
    }


    /**
     * Concatenates the non-empty fields with ".bin" removed and no separator, so mcu "A.bin" and
     * dp "B" give "AB". A null otaBean throws.
     */
    public static String buildUpFw(OtaBean otaBean){
        String mcu = otaBean.mcu;
        String dp = otaBean.dp;
        String dsp = otaBean.dsp;

        LogControl.d(TAG, "buildUpFw: mcu= "+mcu+", dp= "+dp+", dsp= "+dsp);
        String result = "";

        if(!TextUtils.isEmpty(mcu)){
            mcu = mcu.replace(".bin","");
            result += mcu;
        }
        if(!TextUtils.isEmpty(dp)){
            dp = dp.replace(".bin","");
            result += dp;
        }
        if(!TextUtils.isEmpty(dsp)){
            dsp = dsp.replace(".bin","");
            result += dsp;
        }

        LogControl.d("buildUpFw: result= "+result);
        return result;
    }

    public static String buildUpUIFw(int type,OtaBean otaBean){

        String mcu = otaBean.mcu;
        String dp = otaBean.dp;
        String dsp = otaBean.dsp;
        String lut = otaBean.lut;
        String osd = otaBean.osd;
        LogControl.d(TAG, "buildUpFw: mcu= "+mcu+", dp= "+dp+", dsp= "+dsp+", lut= "+lut+", osd= "+osd);
        String result = "";

        // Type 1 returns the raw mcu string. If mcu is empty, type 1 falls through to the general
        // layout below.
        if(type == 1 && !TextUtils.isEmpty(mcu)){
            return mcu;
        }

        if(type==2){
            String regex;
            Pattern pattern;
            if(!TextUtils.isEmpty(mcu)){
                regex = "(\\d+\\.\\d+\\.\\d+\\.\\d+)";
                pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(mcu);
                if (matcher.find()) {
                    result += matcher.group(1);
                    LogControl.d(TAG, "buildUpFw: mcu= "+result);
                }
            }

            if(!TextUtils.isEmpty(dp)){
                result = result+"_"+dp;
                LogControl.d(TAG, "buildUpFw: dp= "+result);
            }

            if(!TextUtils.isEmpty(dsp)){
                regex = "(\\d+_(\\d+_\\d+))";
                pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(dsp);
                if (matcher.find()) {
                    result = result +"_"+matcher.group(1);
                    LogControl.d(TAG, "buildUpFw: dsp= "+result);
                }
            }
            return result;
        }



        if(!TextUtils.isEmpty(mcu)){
            String regex = "(\\d+\\.\\d+\\.\\d+\\.\\d+)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(mcu);
            if (matcher.find()) {
                result += matcher.group(1);
                LogControl.d(TAG, "buildUpFw: mcu= "+result);
            }
        }
        if(!TextUtils.isEmpty(osd)){
            // replace removes every "OSD." occurrence, not only a leading one.
            osd = osd.replace("OSD.","");
            result = result+"_"+osd;
        }

        if(!TextUtils.isEmpty(lut)){
            result = result+"_"+lut;
            LogControl.d(TAG, "buildUpFw: lut= "+result);
        }

        // Both branches append dp in the same way, so the series check does not change the result.
        if(GlassesInitSetting.getInstance().isGSeriesGlasses()){
            //如果是G系列眼镜
            if(!TextUtils.isEmpty(dp)){
                result = result + "_" + dp;
                LogControl.d(TAG, "buildUpFw: dp= "+result);
            }
        }else {
            //非G系列眼镜
            if(!TextUtils.isEmpty(dp)){
                result = result + "_" + dp;
                LogControl.d(TAG, "buildUpFw: dp= "+result);
            }
        }

        if(!TextUtils.isEmpty(dsp)){
            // Takes the first three consecutive digits, so "1234" yields "123". A dsp with no
            // three-digit run adds nothing.
            String regex = "(\\d{3})";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(dsp);
            if (matcher.find()) {
                result = result +"_"+matcher.group(1);
                LogControl.d(TAG, "buildUpFw: dsp= "+result);
            }
        }

        LogControl.d("buildUpFw: result= "+result);
            return result;

    }

}
