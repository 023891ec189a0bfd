// Stand-in for the ZOLOZ SDK's flow callback (see ZLZFacade).
package com.ap.zoloz.hummer.api;

public interface IZLZCallback {
    void onCompleted(ZLZResponse response);

    void onInterrupted(ZLZResponse response);
}
