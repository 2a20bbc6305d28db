package cn.pelredex.nrl;

import android.os.Build;

import java.util.Locale;

/** The device's model name, trimmed and lower case (a "PNC370" handset gives "pnc370"). */
public final class DeviceModel {
    public final String model;

    private DeviceModel(String model) {
        this.model = model;
    }

    public static DeviceModel detect() {
        return new DeviceModel(String.valueOf(Build.MODEL).trim().toLowerCase(Locale.US));
    }
}
