// Stand-in for Play Games' GamesStatusCodes: the status codes that the stand-in server reports.
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
}
