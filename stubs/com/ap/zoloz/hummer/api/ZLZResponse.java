// Stand-in for the ZOLOZ SDK's response (see ZLZFacade): a result code and what the flow returns.
package com.ap.zoloz.hummer.api;

import java.util.HashMap;
import java.util.Map;

public class ZLZResponse {
    public String retCode;
    public Map<String, String> extInfo = new HashMap<>();

    @Override
    public String toString() {
        return "ZLZResponse{retCode=" + retCode + ", extInfo=" + extInfo + "}";
    }
}
