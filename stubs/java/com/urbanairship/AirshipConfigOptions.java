// Stand-in for the Urban Airship push library's AirshipConfigOptions.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {
	public String gcmSender;
	public String transport;
	public String productionAppKey;
	public String productionAppSecret;
	public boolean inProduction;

	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		// Real version reads airshipconfig.properties from assets; here all fields default.
		return new AirshipConfigOptions();
	}
}
