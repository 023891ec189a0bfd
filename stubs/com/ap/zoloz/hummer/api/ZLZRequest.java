// Stand-in for the ZOLOZ SDK's request (see ZLZFacade).
package com.ap.zoloz.hummer.api;

import java.util.HashMap;
import java.util.Map;

public class ZLZRequest {
    public Map<String, Object> bizConfig = new HashMap<>();
    public String zlzConfig;
}
