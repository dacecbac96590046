/*
 * Extends GoogleApiClient.RjOTCHL with one callback taking a ConnectionResult, a FuaHIR instance
 * and a boolean flag.
 */
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public interface ACoacrM extends GoogleApiClient.RjOTCHL {
    void BYtvQgxNsWkrdL(ConnectionResult connectionResult, com.google.android.gms.common.api.FuaHIR api, boolean flag);
}
