package com.connection.connect;

import base.ValueList;

/** What a connection reports that needs no answer: errors, idleness, versions the server refuses. */
public interface ConnectionCallback {
    void onError(String msg);

    void onIdle();

    void onUnsupportedVersions(ValueList versions);
}
