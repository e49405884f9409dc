/*
 * Part of the platform server stand-in (PlatformServer): the policy endpoints. /v2/policy/info
 * lists the policies a game shows for the device's country and language; /v2/users/policy and
 * /v2/users/policy/update read and store each logged-in user's agreements.
 */
package platformserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class PolicyEndpoints {

    /** User key → policy type → "Y"/"N", as the user last sent them. */
    private static final Map<String, Map<String, String>> AGREEMENTS = new ConcurrentHashMap<>();

    private PolicyEndpoints() {
    }

    static void register() {
        PlatformServer.route("/v2/policy/info", call -> {
            int gameCode = CommonEndpoints.gameCode(call);
            String lan = CommonEndpoints.required(call, "lan");
            List<String> types = policyTypes(call.param("mcc"));
            JSONArray info = new JSONArray();
            for (int i = 0; i < types.size(); i++) {
                String type = types.get(i);
                boolean required = isRequired(type);
                info.put(new JSONObject()
                        .put("ordering", i + 1)
                        .put("type", type)
                        .put("required", required ? "Y" : "N")
                        .put("url", PlatformServer.url() + "/policy/" + gameCode + "/" + type.toLowerCase() + "?lan=" + lan)
                        .put("comment", comment(type, required, lan))
                        .put("company", "game" + gameCode)
                        .put("agreed", false));
            }
            return new JSONObject().put("info", info);
        });
        PlatformServer.route("/v2/users/policy", call -> {
            String userKey = CommonEndpoints.authorizedUser(call);
            CommonEndpoints.required(call, "len");
            return userPolicy(userKey, call.param("mcc"));
        });
        PlatformServer.route("/v2/users/policy/update", call -> {
            String userKey = CommonEndpoints.authorizedUser(call);
            CommonEndpoints.required(call, "len");
            List<String> types = policyTypes(call.param("mcc"));
            JSONArray sent = call.json.optJSONArray("agreedPolicyList");
            if (sent == null) {
                throw new PlatformServer.Fail(-101, "MISSING_PARAMETER agreedPolicyList");
            }
            Map<String, String> update = new ConcurrentHashMap<>();
            for (int i = 0; i < sent.length(); i++) {
                JSONObject entry = sent.optJSONObject(i);
                String type = entry == null ? "" : entry.optString("type");
                String agreed = entry == null ? "" : entry.optString("agreed");
                if (!types.contains(type) || !(agreed.equals("Y") || agreed.equals("N"))) {
                    throw new PlatformServer.Fail(-601, "INVALID_POLICY " + entry);
                }
                update.put(type, agreed);
            }
            AGREEMENTS.computeIfAbsent(userKey, k -> new ConcurrentHashMap<>()).putAll(update);
            return userPolicy(userKey, call.param("mcc"));
        });
    }

    /** The user's state: each policy with "agreed" Y/N, and "policy" 1 once every required one is agreed. */
    private static JSONObject userPolicy(String userKey, String mcc) throws Exception {
        Map<String, String> agreed = AGREEMENTS.getOrDefault(userKey, Map.of());
        JSONArray list = new JSONArray();
        boolean allRequired = true;
        for (String type : policyTypes(mcc)) {
            String answer = agreed.getOrDefault(type, "N");
            allRequired &= !isRequired(type) || answer.equals("Y");
            list.put(new JSONObject().put("type", type).put("required", isRequired(type) ? "Y" : "N").put("agreed", answer));
        }
        return new JSONObject().put("userkey", userKey).put("policy", allRequired ? 1 : 0).put("agreedPolicyList", list);
    }

    /** Korea (MCC 450) also asks for night push consent. */
    private static List<String> policyTypes(String mcc) {
        List<String> types = new ArrayList<>(List.of("SERVICE", "PRIVACY", "AD"));
        if ("450".equals(mcc)) {
            types.add("NIGHT_PUSH");
        }
        return types;
    }

    private static boolean isRequired(String type) {
        return type.equals("SERVICE") || type.equals("PRIVACY");
    }

    private static String comment(String type, boolean required, String lan) {
        String name = type.charAt(0) + type.substring(1).toLowerCase().replace('_', ' ');
        if (lan.equals("ko")) {
            return (required ? "(필수) " : "(선택) ") + name + " 동의";
        }
        return (required ? "(Required) " : "(Optional) ") + "I agree to " + name;
    }
}
