/*
 * Measures one task for telemetry. create decides whether the task is watched at all, and whether
 * start times are taken, from the reporter, the global Settings and the Request held by the
 * connection for the key. onComplete runs the same checks again. It then turns the task's outcome
 * into a status and an error code and passes one Record to the reporter's gFEnHO, with a version,
 * timeout and record limit. A start wall time of zero marks a listener created without timing, and
 * end times are taken only when that start is non-zero and the current settings or config still
 * allow timing.
 */
package com.google.android.gms.common.api.internal;

import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

import apierror.StatusException;
import arrayutil.IntArrays;
import telemetry.Config;
import telemetry.Instance;
import telemetry.Record;
import telemetry.Request;
import telemetry.Settings;

final class TaskTelemetryListener implements JxtuwLpWsYvlr.GJUeoxvSTCk {
    private final GJUeoxvSTCk reporter;
    private final int clientId;
    private final RjOTCHL key;
    private final long startWallTime;
    private final long startElapsed;

    /**
     * Returns the request's config only when it is enabled, the client id passes the id lists, and
     * the connection's liBtrxdLZv() is below the threshold; otherwise it returns null. An allow
     * list, when present, decides alone and the block list is not read. For example, allowed {3,
     * 7} accepts client 7 and refuses client 5.
     */
    private static Config findConfig(LwzpkyhW connection, Request request, int clientId) {
        Config config = request.getConfig();
        if (config == null || !config.isEnabled()) {
            return null;
        }
        int[] allowedIds = config.getAllowedIds();
        if (allowedIds == null) {
            int[] blockedIds = config.getBlockedIds();
            if (blockedIds != null && IntArrays.contains(blockedIds, clientId)) {
                return null;
            }
        } else if (!IntArrays.contains(allowedIds, clientId)) {
            return null;
        }
        // With a threshold of 10, a value of 9 keeps the config and 10 refuses it.
        if (connection.liBtrxdLZv() < config.getThreshold()) {
            return config;
        }
        return null;
    }

    /**
     * Returns null, so nothing is measured, when reporter.RnUlrcTmjBp() is false, when the
     * settings refuse it, when the connection's object is not a Request, or when a sampled,
     * unlimited request has no matching config.
     */
    static TaskTelemetryListener create(GJUeoxvSTCk reporter, int clientId, RjOTCHL key) {
        if (!reporter.RnUlrcTmjBp()) {
            return null;
        }
        boolean isAuditEnabled;
        Settings settings = Instance.getInstance().getSettings();
        // Without global settings, timing is on; with settings, their audit flag is the starting
        // value.
        if (settings != null) {
            if (!settings.isAllowed()) {
                return null;
            }
            isAuditEnabled = settings.isAuditEnabled();
            LwzpkyhW connection = reporter.MLTPsIbuwxXcG(key);
            // A null connection keeps the settings' flag and skips the request checks.
            if (connection != null) {
                if (connection.PJnBqCiRWfUov() instanceof Request) {
                    Request request = (Request) connection.PJnBqCiRWfUov();
                    if (request.isSampled() &&
                            !request.isLimited()) {
                        Config config = findConfig(connection, request, clientId);
                        if (config == null) {
                            return null;
                        }
                        // VQBITs() is called on the connection only once a config has matched, and
                        // the config's time flag then replaces the settings' flag.
                        connection.VQBITs();
                        isAuditEnabled = config.isTimeTracked();
                    }
                } else {
                    return null;
                }
            }
        } else {
            isAuditEnabled = true;
        }
        // Zero start times mark the untimed case; onComplete reads it back through startWallTime >
        // 0.
        return new TaskTelemetryListener(reporter, clientId, key, isAuditEnabled ? System.currentTimeMillis() : 0L, isAuditEnabled ? SystemClock.elapsedRealtime() : 0L, null, null);
    }

    @Override
    public final void onComplete(JxtuwLpWsYvlr.GxnIhLAyWF task) {
        // Reporter, settings and connection are read afresh, so a listener made earlier reports
        // only if they still pass; any failed check sends nothing.
        if (this.reporter.RnUlrcTmjBp()) {
            Settings settings = Instance.getInstance().getSettings();
            if (settings == null || settings.isAllowed()) {
                LwzpkyhW connection = this.reporter.MLTPsIbuwxXcG(this.key);
                if (connection != null && connection.PJnBqCiRWfUov() instanceof Request) {
                    Request request = (Request) connection.PJnBqCiRWfUov();
                    // Starts from whether create took a start time, then is narrowed by the
                    // settings' audit flag.
                    boolean isAuditEnabled = this.startWallTime > 0L;
                    int samplingRate = request.getSamplingRate();
                    int version;
                    int timeoutMs;
                    int maxRecords;
                    if (settings != null) {
                        isAuditEnabled &= settings.isAuditEnabled();
                        timeoutMs = settings.getTimeoutMs();
                        maxRecords = settings.getMaxRecords();
                        version = settings.getVersion();
                        if (request.isSampled() && !request.isLimited()) {
                            Config config = findConfig(connection, request, this.clientId);
                            if (config == null) {
                                return;
                            }
                            // A matched config decides timing on its own, but never turns it on
                            // for a listener created untimed.
                            if (!config.isTimeTracked() || this.startWallTime <= 0L) {
                                isAuditEnabled = false;
                            } else {
                                isAuditEnabled = true;
                            }
                            // The config's threshold replaces the settings' record limit.
                            maxRecords = config.getThreshold();
                        }
                    } else {
                        // Without settings, the report uses version 0, a limit of 100 records and
                        // a 5000 ms timeout.
                        version = 0;
                        maxRecords = 100;
                        timeoutMs = 5000;
                    }
                    GJUeoxvSTCk reporter = this.reporter;
                    int statusCode;
                    int errorCode;
                    // Outcome codes: BvUAG() gives 0 and 0; HCaPeFyscS() gives 100 and -1; a
                    // StatusException gives its status code and the connection result's
                    // ribFDesJvXqZ(), or -1 when there is none; any other failure gives 101 and
                    // -1.
                    if (task.BvUAG()) {
                        statusCode = 0;
                        errorCode = 0;
                    } else if (task.HCaPeFyscS()) {
                        statusCode = 100;
                        errorCode = -1;
                    } else {
                        Exception exception = task.ouRlKIDiCFAmYU();
                        if (exception instanceof StatusException) {
                            Status status = ((StatusException) exception).getStatus();
                            statusCode = status.getStatusCode();
                            ConnectionResult connectionResult = status.ribFDesJvXqZ();
                            errorCode = connectionResult == null ? -1 : connectionResult.ribFDesJvXqZ();
                        } else {
                            statusCode = 101;
                            errorCode = -1;
                        }
                    }
                    long startWallTime;
                    long currentTimeMillis;
                    // When untimed, the duration stays -1 and both times are 0. Otherwise the
                    // duration is the elapsed-realtime difference cast to int: a start of 1000 and
                    // an end of 3500 give 2500 ms.
                    int elapsedRealtime = -1;
                    if (isAuditEnabled) {
                        startWallTime = this.startWallTime;
                        currentTimeMillis = System.currentTimeMillis();
                        elapsedRealtime = (int) (SystemClock.elapsedRealtime() - this.startElapsed);
                    } else {
                        currentTimeMillis = 0L;
                        startWallTime = 0L;
                    }
                    // The sampling rate read from the request goes into the Record even when
                    // timing is off.
                    reporter.gFEnHO(new Record(this.clientId, statusCode, errorCode, startWallTime, currentTimeMillis, null, null, samplingRate, elapsedRealtime), version, timeoutMs, maxRecords);
                }
            }
        }
    }

    TaskTelemetryListener(GJUeoxvSTCk reporter, int clientId, RjOTCHL key, long startWallTime, long startElapsed, String label, String detail) {
        this.reporter = reporter;
        this.clientId = clientId;
        this.key = key;
        this.startWallTime = startWallTime;
        this.startElapsed = startElapsed;
    }
}
