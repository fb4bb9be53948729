package com.adjust.sdk.sig;

import android.content.Context;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Adjust's native signature library, which no registry here serves. The SDK finds it
 * by name and calls it by reflection; it signs each package's parameters with a SHA-256 digest
 * sent in the Authorization header.
 */
public class Signer {

    public void onResume() {
    }

    public void sign(Context context, Map<String, String> parameters, Map<String, String> extra,
                     Map<String, String> output) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Map.Entry<String, String> entry : new TreeMap<>(parameters).entrySet()) {
            digest.update((entry.getKey() + "=" + entry.getValue() + "&").getBytes(StandardCharsets.UTF_8));
        }
        String signature = String.format("%064x", new BigInteger(1, digest.digest()));
        output.put("authorization", "Signature signature=\"" + signature + "\",algorithm=\"sha256\"");
    }
}
