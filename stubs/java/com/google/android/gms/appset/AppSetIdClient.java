// Stand-in for Google Play services' app set id client (play-services-appset).
package com.google.android.gms.appset;

import com.google.android.gms.tasks.Task;

public interface AppSetIdClient
{
	Task<AppSetIdInfo> getAppSetIdInfo();
}
