/*
 * Wraps a Context so callers can read the device's ANDROID_ID, which getID logs under the DEVICEID
 * tag and returns.
 */
package solvelor.meureservatrio;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class DeviceData
{
    
    Context mContext;
    public DeviceData(Context context)
    {
        mContext = context;
    }
    
    public String getID()
    {
        String deviceID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("DEVICEID", deviceID);
        return deviceID;
    }
}
