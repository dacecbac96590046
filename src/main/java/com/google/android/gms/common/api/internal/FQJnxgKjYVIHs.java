/*
 * Extends kOujT, passing the fixed value 4 and the given completion to its constructor.
 * RnUlrcTmjBp and qjHfBmQDbcYd read the entry stored under a null key in the connection's
 * peziSmwyEN() collection and pass it to TtKVyiE. ouRlKIDiCFAmYU removes that entry instead, then
 * calls GzhoPgrxlOTZAjd.ekPCyfF with FALSE. RnUlrcTmjBp returns false, qjHfBmQDbcYd returns null,
 * and cJDtYsNxZqKUETn does nothing.
 */
package com.google.android.gms.common.api.internal;

import features.ApiFeature;

public final class FQJnxgKjYVIHs extends kOujT {
    public FQJnxgKjYVIHs(EjcuOaSfZNYFlBVJ key, JxtuwLpWsYvlr.kymTzxcKJwILHZPN completion) {
        super(4, completion);
    }

    @Override
    public final boolean RnUlrcTmjBp(LwzpkyhW connection) {
        android.app.content.utils.ext.GJUeoxvSTCk.TtKVyiE(connection.peziSmwyEN().get(null));
        return false;
    }

    @Override
    public final void cJDtYsNxZqKUETn(yPGOcptuBnfAghE connectionEvent, boolean flag) {

    }

    @Override
    public final void ouRlKIDiCFAmYU(LwzpkyhW connection) {
        android.app.content.utils.ext.GJUeoxvSTCk.TtKVyiE(connection.peziSmwyEN().remove(null));
        GzhoPgrxlOTZAjd.ekPCyfF(Boolean.FALSE);
    }

    @Override
    public final ApiFeature[] qjHfBmQDbcYd(LwzpkyhW connection) {
        android.app.content.utils.ext.GJUeoxvSTCk.TtKVyiE(connection.peziSmwyEN().get(null));
        return null;
    }
}
