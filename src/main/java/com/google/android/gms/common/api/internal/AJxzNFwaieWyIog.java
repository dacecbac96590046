/*
 * Abstract type combining FuaHIR.GJUeoxvSTCk with Android's ServiceConnection callbacks, adding no
 * members.
 */
package com.google.android.gms.common.api.internal;

import android.content.ServiceConnection;

public abstract class AJxzNFwaieWyIog implements com.google.android.gms.common.api.FuaHIR.GJUeoxvSTCk, ServiceConnection {
}
