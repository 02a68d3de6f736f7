package standin;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stands in for the app's own web service (www.cardservice.example; api.cardshare.example and
 * www.appservice.example serve the same API): phone verification (the SMS it would send goes to
 * the log), registration, password-grant tokens, profiles, skills, the network of saved cards,
 * users around me, exchange requests, drop bowls with members, admins and messages, the
 * notifications these actions make, statistics and the device token. State is kept in memory.
 * Answers use the envelope {hasError, message, model} with HTTP 200, application errors included;
 * oauth/token answers {tokenType, value}; a services/ call without a valid token gets HTTP 401.
 */
final class AppServer {

    private static final long MINUTE = 60_000L;
    private static final long DAY = 24 * 60 * MINUTE;
    /** How close another visible user must be to count as around me. */
    private static final double USERS_AROUND_METRES = 1_000;
    /** How close a drop bowl must be to count as around me. */
    private static final double BOWLS_AROUND_METRES = 25_000;
    private static final int PAGE = 6;
    private static final int USERS_PAGE = 30;
    private static final int LIST_PAGE = 10;
    private static final String[] SUMMARY_KEYS = {"userActivityCount", "userMessageCount",
            "dropBowlInviteCount", "exchangeCardRequestCount", "dropBowlActivityCount"};

    private static final class Verification {
        String hash;
        String phone;
        String otp;
        String keyString;
        long sent;
    }

    private static final class User {
        final long id;
        String userName;
        String password;
        String phone;
        String firstName = "", lastName = "", company = "", job = "", status = "", skills = "";
        String portfolioLink = "", website = "";
        /** null (JSON null) until the app sends the picture's addresses, as the app reads an unset field */
        String picture, thumbnail;
        final List<Map<String, Object>> emails = new ArrayList<>();
        /** skill id to visibility type */
        final Map<Long, Long> userSkills = new LinkedHashMap<>();
        /** the cards in this user's network: card owner id to the time it was saved */
        final Map<Long, Long> holds = new LinkedHashMap<>();
        /** cards that left this user's network: owner id to the time */
        final Map<Long, Long> dropped = new LinkedHashMap<>();
        final List<Object> phoneBook = new ArrayList<>();
        long lastUpdated;
        Double latitude, longitude;
        long visibleUntil;
        String deviceToken;

        User(long id) {
            this.id = id;
        }
    }

    private static final class ExchangeRequest {
        final long from, to, created;

        ExchangeRequest(long from, long to, long created) {
            this.from = from;
            this.to = to;
            this.created = created;
        }
    }

    private static final class Bowl {
        final long id;
        final long created;
        long owner;
        String name = "", description = "", imageUrl = "", thumbnailUrl = "", image = "", location = "";
        long typeId = 2;
        double latitude, longitude;
        long duration, expiry;
        final Set<Long> admins = new LinkedHashSet<>(), members = new LinkedHashSet<>(), invited = new LinkedHashSet<>();
        final List<Map<String, Object>> messages = new ArrayList<>();
        final List<String> reports = new ArrayList<>();

        Bowl(long id, long created) {
            this.id = id;
            this.created = created;
        }
    }

    private static final class Note {
        final long id, to, from;
        final int type;
        final String message;
        final Long bowl;
        long created;
        boolean read;
        final Map<String, String> params = new LinkedHashMap<>();

        Note(long id, long to, long from, int type, String message, Long bowl, long created) {
            this.id = id;
            this.to = to;
            this.from = from;
            this.type = type;
            this.message = message;
            this.bowl = bowl;
            this.created = created;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private long lastId;
    private final Map<String, Verification> verifications = new HashMap<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, User> byHash = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final List<ExchangeRequest> requests = new ArrayList<>();
    private final Map<Long, Bowl> bowls = new LinkedHashMap<>();
    private final List<Note> notes = new ArrayList<>();
    private final Map<Long, String> skillNames = new LinkedHashMap<>();
    private final List<Map<?, ?>> events = new ArrayList<>();

    synchronized void handle(Servers.Call c) throws IOException {
        String path = c.path.replaceAll("^/+|/+$", "");
        Object body = c.bodyJson();
        In in = new In(c.query, body instanceof Map ? (Map<?, ?>) body : null);
        if (path.equals("oauth/token")) {
            User u = byHash.get(in.s("username"));
            if (!"password".equals(in.s("grant_type")) || u == null || !u.password.equals(in.s("password"))) {
                c.json(400, Json.obj("error", "invalid_grant", "error_description", "Bad credentials"));
                return;
            }
            String token = newSecret();
            tokens.put(token, u.id);
            c.json(200, Json.obj("tokenType", "bearer", "value", token));
            return;
        }
        Object reply;
        if (path.startsWith("registration/")) {
            reply = registration(path.substring("registration/".length()), in);
        } else if (path.startsWith("services/")) {
            User me = authorised(c.header("Authorization"));
            if (me == null) {
                c.json(401, Json.obj("error", "unauthorized", "error_description", "A valid access token is required"));
                return;
            }
            reply = service(path.substring("services/".length()), in, body, me);
        } else {
            reply = null;
        }
        if (reply == null) {
            c.json(404, error("No such service: " + path));
        } else {
            c.json(200, reply);
        }
    }

    private User authorised(String header) {
        if (header == null) {
            return null;
        }
        String token = header.trim();
        token = token.substring(token.lastIndexOf(' ') + 1);
        Long id = tokens.get(token);
        return id == null ? null : users.get(id);
    }

    // ---------------------------------------------------------------- registration

    private Object registration(String path, In in) {
        long now = System.currentTimeMillis();
        switch (path) {
            case "sendVerificationCode": {
                String national = digits(in.s("phoneNumber"));
                String code = digits(in.s("countryCode"));
                if (national.length() < 4 || national.length() > 15 || code.isEmpty()) {
                    return error("Please enter a valid phone number.");
                }
                Verification v = new Verification();
                v.hash = newSecret();
                v.phone = "+" + code + national;
                v.otp = String.format("%06d", random.nextInt(1_000_000));
                v.sent = now;
                verifications.put(v.hash, v);
                // stand-in for the SMS gateway; services.SMSReceiver takes the 6 characters before ".It"
                Servers.log("SMS to " + v.phone + ": Your verification code is " + v.otp + ".It expires in 15 minutes.");
                // overWrite=true binds the number to this verification, so it counts as registered:
                // RPPhoneNumberFragment opens the OTP step on case 4 only then. With overWrite=false
                // (case 0) a number that belongs to a user says true (asks to relink), a new one false.
                boolean registered = userByPhone(v.phone) != null || in.b("overWrite");
                return ok(Json.obj("hash", v.hash, "isRegistered", registered), "A verification code was sent to " + v.phone + ".");
            }
            case "verifyCode": {
                Verification v = verifications.get(in.s("hash"));
                if (v == null) {
                    return error("Please request a new verification code.");
                }
                boolean valid = v.otp.equals(in.s("otpCode")) && now - v.sent <= 15 * MINUTE;
                Map<String, Object> model = Json.obj("isValidated", valid);
                if (valid) {
                    if (v.keyString == null) {
                        v.keyString = newSecret();
                    }
                    model.put("keyString", v.keyString);
                    User u = userByPhone(v.phone);
                    if (u != null) {
                        model.put("rippleUser", userJson(u, null));
                    }
                }
                return ok(model, valid ? "" : "The code is not correct.");
            }
            case "registerUser": {
                Verification v = verifications.get(in.s("userName"));
                if (v == null || v.keyString == null || !v.keyString.equals(in.s("password"))) {
                    return error("This phone number has not been verified.");
                }
                User u = userByPhone(v.phone);
                if (u == null) {
                    u = new User(newId());
                    u.phone = v.phone;
                    users.put(u.id, u);
                }
                u.userName = v.hash;
                u.password = v.keyString;
                byHash.put(v.hash, u);
                applyProfile(u, in);
                return ok(Json.obj("rippleUser", userJson(u, null)));
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- services

    private Object service(String path, In in, Object body, User me) {
        long now = System.currentTimeMillis();
        switch (path) {
            // own profile, skills, device
            case "userservice/updateuser": {
                applyProfile(me, in);
                for (User holder : users.values()) {
                    if (holder.holds.containsKey(me.id)) {
                        notify(holder, me, 5, "USER_UPDATION", null);
                    }
                }
                return ok(Json.obj("rippleUser", userJson(me, null)));
            }
            case "userservice/updatepictureurls": {
                for (String k : new String[]{"profilePictureURL", "profilePicture"}) {
                    if (in.has(k)) {
                        me.picture = in.s(k);
                    }
                }
                for (String k : new String[]{"thumbnailUrl", "thumbnail"}) {
                    if (in.has(k)) {
                        me.thumbnail = in.s(k);
                    }
                }
                me.lastUpdated = now;
                return ok(Json.obj("rippleUser", userJson(me, null)), "Your picture was updated.");
            }
            case "userservice/updatestatus":
            case "userservice/updatewebsite":
            case "userservice/updateportfolio":
                applyProfile(me, in);
                return ok(Json.obj("rippleUser", userJson(me, null)));
            case "userservice/deleteprofile":
                deleteUser(me, now);
                return ok(Json.obj(), "Your profile was deleted.");
            case "userskillservice/saveskills": {
                List<?> skills = in.list("skills");
                if (skills == null) {
                    return error("No skills were sent.");
                }
                me.userSkills.clear();
                for (Object o : skills) {
                    Map<?, ?> skill = o instanceof Map ? (Map<?, ?>) o : Map.of();
                    long id = num(skill.get("skillId"), -1);
                    String text = skill.get("skillDisplayText") == null ? "" : String.valueOf(skill.get("skillDisplayText")).trim();
                    if (!skillNames.containsKey(id)) {
                        id = skillNames.entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(text))
                                .map(Map.Entry::getKey).findFirst().orElse(-1L);
                    }
                    if (id < 0 && !text.isEmpty()) {
                        id = newId();
                        skillNames.put(id, text);
                    }
                    if (id >= 0) {
                        me.userSkills.put(id, num(skill.get("visibilityType"), 2));
                    }
                }
                me.skills = me.userSkills.keySet().stream().map(skillNames::get).collect(Collectors.joining(", "));
                me.lastUpdated = now;
                return ok(Json.obj("skills", skillsJson(me)));
            }
            case "userskillservice/searchskills": {
                String search = in.s("searchString") == null ? "" : in.s("searchString");
                List<Object> found = new ArrayList<>();
                skillNames.entrySet().stream()
                        .filter(e -> e.getValue().toLowerCase().contains(search.trim().toLowerCase()))
                        .sorted(Map.Entry.comparingByValue(String.CASE_INSENSITIVE_ORDER))
                        .forEach(e -> found.add(Json.obj("skillId", e.getKey(), "skillDisplayText", e.getValue(), "visibilityType", 2)));
                long pageNo = in.n("pageNo", 1);
                return ok(Json.obj("skills", page(found, pageNo, LIST_PAGE), "pageNo", pageNo, "searchString", search));
            }
            case "userservice/userdetailsfromidentifier": {
                User u = byHash.get(in.s("userName"));
                return u == null ? error("This card is no longer available.") : ok(Json.obj("rippleUser", userJson(u, me)));
            }
            case "userservice/updatedevice":
                me.deviceToken = in.s("deviceToken");
                return ok(Json.obj());
            case "userservice/userdetails":
                return ok(Json.obj("rippleUser", userJson(me, null)));
            case "accountservice/sendqueuedcardsharerequests": {
                List<?> queued = in.list("cardShareRequests");
                if (queued == null) {
                    return error("No card share requests were sent.");
                }
                for (Object o : queued) {
                    Map<?, ?> r = o instanceof Map ? (Map<?, ?>) o : Map.of();
                    // stand-in for the SMS gateway, as for the verification code
                    Servers.log("SMS to +" + digits(String.valueOf(r.get("countryCode"))) + digits(String.valueOf(r.get("phoneNumber")))
                            + ": " + r.get("message"));
                }
                return ok(Json.obj("count", queued.size()), "Your card was shared.");
            }

            // the network of saved cards
            case "accountservice/syncaccount": {
                long since = num(in.s("timestamp"), 0);
                List<Object> present = new ArrayList<>();
                List<Object> deleted = new ArrayList<>();
                me.holds.forEach((owner, time) -> {
                    User o = users.get(owner);
                    if (o != null && Math.max(time, o.lastUpdated) > since) {
                        present.add(Json.obj("rippleUser", userJson(o, me)));
                    }
                });
                me.dropped.forEach((owner, time) -> {
                    if (time > since) {
                        deleted.add(Json.obj("rippleUser", Json.obj("rippleUserId", owner)));
                    }
                });
                return ok(Json.obj("contactsInRipple", present, "contactsDeleted", deleted, "timestamp", String.valueOf(now)));
            }
            case "accountservice/uploadinfo":
                if (body instanceof List) {
                    me.phoneBook.addAll((List<?>) body);
                }
                return ok(Json.obj("count", me.phoneBook.size()));
            case "accountservice/addcardtonetwork":
            case "accountservice/acceptcard": {
                User sender = user(in.s("senderUserId"));
                if (sender == null || sender == me) {
                    return error("This card is no longer available.");
                }
                hold(me, sender, now);
                if (sender.holds.containsKey(me.id)) {
                    requests.removeIf(r -> r.from == sender.id && r.to == me.id);
                }
                notify(sender, me, 10, "ACCEPT_CARD", null);
                Map<String, Object> reply = ok(Json.obj("rippleUser", userJson(sender, me)), "The card was saved.");
                reply.put("isExchanged", sender.holds.containsKey(me.id));
                return reply;
            }
            case "accountservice/exchangecard": {
                User other = user(in.s("senderUserId"));
                if (other == null || other == me) {
                    return error("This card is no longer available.");
                }
                hold(me, other, now);
                hold(other, me, now);
                requests.removeIf(r -> (r.from == other.id && r.to == me.id) || (r.from == me.id && r.to == other.id));
                notify(other, me, 9, "EXCHANGE_CARD", null);
                return ok(Json.obj("rippleUser", userJson(other, me)), "The cards were exchanged.");
            }
            case "accountservice/dismissexchangerequest": {
                User sender = user(in.s("senderUserId"));
                long senderId = num(in.s("senderUserId"), -1);
                requests.removeIf(r -> r.from == senderId && r.to == me.id);
                Map<String, Object> model = Json.obj("rippleUserId", String.valueOf(senderId));
                if (sender != null) {
                    model.put("rippleUser", userJson(sender, me));
                }
                return ok(model);
            }
            case "userservice/sharecardonripple": {
                User shared = user(in.s("sharedCardUserId"));
                List<?> to = in.list("userIds");
                if (shared == null || to == null) {
                    return error("This card is no longer available.");
                }
                for (Object id : to) {
                    User recipient = user(String.valueOf(id));
                    if (recipient != null && recipient != me) {
                        notify(recipient, me, 15, "CARD_SHARE_ON_RIPPLE", null, "rippleUserId", String.valueOf(shared.id));
                    }
                }
                return ok(Json.obj(), "The card was shared.");
            }

            // users around me and exchange requests
            case "locationservice/getusersaroundmecount": {
                if ((in.b("updateTime") || me.latitude == null) && in.has("latitude") && in.has("longitude")) {
                    me.latitude = in.d("latitude");
                    me.longitude = in.d("longitude");
                    me.visibleUntil = now + num(in.s("interval"), 15) * MINUTE;
                }
                return ok(Json.obj("count", usersAround(me, in.text("searchString"), now).size()));
            }
            case "locationservice/getusersaroundme": {
                long pageNo = in.n("pageNo", 1);
                List<Object> page = new ArrayList<>();
                for (User u : page(usersAround(me, in.text("searchString"), now), pageNo, USERS_PAGE)) {
                    page.add(userJson(u, me));
                }
                return ok(Json.obj("rippleUsers", page, "searchText", in.s("searchString"), "pageNo", pageNo));
            }
            case "accountservice/sendexchangerequest": {
                User target = user(in.s("rippleUserId"));
                if (target == null || target == me) {
                    return error("This card is no longer available.");
                }
                if (requests.stream().anyMatch(r -> r.from == me.id && r.to == target.id)) {
                    return ok(Json.obj(), "The request was already sent.");
                }
                requests.add(new ExchangeRequest(me.id, target.id, now));
                notify(target, me, 11, "SEND_REQUEST", bowls.get(num(in.s("dropBowlId"), -1)));
                return ok(Json.obj(), "The request was sent.");
            }
            case "accountservice/getexchangerequestscount":
                return ok(Json.obj("count", received(me).size()));
            case "accountservice/getexchangerequests": {
                long pageNo = in.n("pageNo", 1);
                List<Object> page = new ArrayList<>();
                for (ExchangeRequest r : page(received(me), pageNo, LIST_PAGE)) {
                    User sender = users.get(r.from);
                    page.add(Json.obj("canExchangeCard", !sender.holds.containsKey(me.id),
                            "sender", userJson(sender, me), "creationDate", r.created));
                }
                return ok(Json.obj("exchangeRequests", page, "pageNo", pageNo));
            }
            default:
                break;
        }
        if (path.startsWith("dropbowlservice/")) {
            return dropBowls(path.substring("dropbowlservice/".length()), in, me, now);
        }
        if (path.startsWith("notificationservice/")) {
            return notifications(path.substring("notificationservice/".length()), in, me);
        }
        if (path.startsWith("statisticservice/")) {
            return statistics(path.substring("statisticservice/".length()), in, body, me);
        }
        return null;
    }

    // ---------------------------------------------------------------- drop bowls

    private Object dropBowls(String path, In in, User me, long now) {
        String search = in.text("searchText");
        switch (path) {
            case "requestdropbowl": {
                if (in.text("dropBowlName") == null) {
                    return error("Please give the drop bowl a name.");
                }
                Bowl b = new Bowl(newId(), now);
                b.owner = me.id;
                b.members.add(me.id);
                applyBowl(b, in);
                bowls.put(b.id, b);
                return ok(Json.obj("dropBowl", bowlJson(b, me)), "Your drop bowl was created.");
            }
            case "updatedropbowl": {
                Bowl b = bowl(in);
                if (b == null) {
                    return error("This drop bowl is no longer available.");
                }
                if (!editable(b, me)) {
                    return error("Only the owner or an admin can edit this drop bowl.");
                }
                if (b.typeId == 4 && b.expiry > 0 && in.b("canExpire") && in.n("duration", b.duration) < b.duration) {
                    return error("The duration of an event can't be shortened.");
                }
                applyBowl(b, in);
                for (long member : b.members) {
                    if (member != me.id) {
                        notify(users.get(member), me, 12, "DROP_BOWL_UPDATED", b);
                    }
                }
                return ok(Json.obj("dropBowl", bowlJson(b, me)), "The drop bowl was updated.");
            }
            case "getdropbowlsaroundmecount":
                return ok(Json.obj("count", bowlsAround(me, in, search, now, now).size(), "timestamp", String.valueOf(now)));
            case "getdropbowlsaroundme":
                return bowlPage(bowlsAround(me, in, search, num(in.s("timestamp"), now), now), in, me);
            case "getmydropbowlscount":
                return ok(Json.obj("count", bowls(b -> editable(b, me), search).size(), "timestamp", String.valueOf(now)));
            case "getmydropbowls":
                return bowlPage(bowls(b -> editable(b, me), search), in, me);
            case "getjoineddropbowlscount":
                return ok(Json.obj("count", bowls(b -> b.members.contains(me.id), search).size()));
            case "getjoineddropbowls":
                return bowlPage(bowls(b -> b.members.contains(me.id), search), in, me);
            case "getuserdropbowlcount":
            case "getuserdropbowls": {
                long userId = num(in.s("userId"), -1);
                List<Bowl> list = bowls(b -> b.members.contains(userId) && (b.typeId != 1 || b.members.contains(me.id)), search);
                return path.endsWith("count") ? ok(Json.obj("count", list.size())) : bowlPage(list, in, me);
            }
            default:
                break;
        }
        Bowl b = bowl(in);
        if (b == null) {
            return error("This drop bowl is no longer available.");
        }
        switch (path) {
            case "getdropbowl":
                return ok(Json.obj("dropBowl", bowlJson(b, me)));
            case "getdropbowluserscountwithlocation": {
                boolean present = b.members.contains(me.id);
                return ok(Json.obj("count", bowlUsers(b, me, in.text("searchString")).size(),
                        "isUserPresent", present, "showExchange", present));
            }
            case "getdropbowlusers": {
                long pageNo = in.n("pageNo", 1);
                List<Object> page = new ArrayList<>();
                for (User u : page(bowlUsers(b, me, search), pageNo, PAGE)) {
                    page.add(userJson(u, me));
                }
                return ok(Json.obj("dropBowlUsers", page, "searchText", in.s("searchText"), "pageNo", pageNo));
            }
            case "addorremoveripplecard":
                if ("1".equals(in.s("addCard"))) {
                    if (b.expiry > 0 && b.expiry < now) {
                        return error("This drop bowl has expired.");
                    }
                    if (b.members.add(me.id)) {
                        Set<Long> told = new LinkedHashSet<>(b.admins);
                        told.add(b.owner);
                        told.remove(me.id);
                        for (long id : told) {
                            notify(users.get(id), me, 6, "DROPPED_RIPPLE_CARD", b);
                        }
                    }
                    return ok(Json.obj("userCount", b.members.size()), "Your card was dropped in " + b.name + ".");
                }
                b.members.remove(me.id);
                return ok(Json.obj("userCount", b.members.size()), "Your card was removed from " + b.name + ".");
            case "deletedropbowl":
                if (!editable(b, me)) {
                    return error("Only the owner or an admin can delete this drop bowl.");
                }
                bowls.remove(b.id);
                notes.removeIf(n -> Long.valueOf(b.id).equals(n.bowl));
                return ok(Json.obj(), "The drop bowl was deleted.");
            case "reportdropbowl":
                b.reports.add(me.id + ": " + in.s("reason"));
                Servers.log("drop bowl " + b.id + " reported by user " + me.id + ": " + in.s("reason"));
                return ok(Json.obj(), "Thank you, the drop bowl was reported.");
            case "inviteusers": {
                List<?> invitees = in.list("invitees");
                if (invitees == null) {
                    return error("No one was invited.");
                }
                for (Object o : invitees) {
                    Map<?, ?> invitee = o instanceof Map ? (Map<?, ?>) o : Map.of();
                    String identifier = String.valueOf(invitee.get("identifier"));
                    if (Boolean.TRUE.equals(invitee.get("userPresent")) || "true".equals(String.valueOf(invitee.get("userPresent")))) {
                        User u = user(identifier);
                        if (u != null && u != me) {
                            b.invited.add(u.id);
                            notify(u, me, 14, "DROP_BOWL_INVITE_SENT", b);
                        }
                    } else {
                        Servers.log("SMS to " + identifier + ": " + invitee.get("inviteMessage"));
                    }
                }
                return ok(Json.obj(), "Invites sent.");
            }
            case "adddropbowladmins":
            case "removedropbowladmins": {
                if (!editable(b, me)) {
                    return error("Only the owner or an admin can change the admins.");
                }
                List<?> admins = in.list("admins");
                for (Object o : admins == null ? List.of() : admins) {
                    User u = user(String.valueOf(o instanceof Map ? ((Map<?, ?>) o).get("rippleUserId") : o));
                    if (u != null && u.id != b.owner) {
                        if (path.startsWith("add")) {
                            b.admins.add(u.id);
                        } else {
                            b.admins.remove(u.id);
                        }
                    }
                }
                return ok(Json.obj("admins", adminsJson(b, me)));
            }
            case "getdropbowlmessagescount":
                return ok(Json.obj("count", b.messages.size()));
            case "getdropbowlmessageswithpagination": {
                List<Map<String, Object>> newestFirst = new ArrayList<>(b.messages);
                java.util.Collections.reverse(newestFirst);
                long pageNo = in.n("pageNo", 1);
                return ok(Json.obj("messages", page(newestFirst, pageNo, PAGE), "pageNo", pageNo));
            }
            case "postdropbowlmessage": {
                String text = in.text("message");
                if (text == null) {
                    return error("The message is empty.");
                }
                if (!b.members.contains(me.id) && !editable(b, me)) {
                    return error("Drop your card in this drop bowl to post messages.");
                }
                b.messages.add(Json.obj("dropBowlMessageId", newId(), "dropBowlId", b.id, "message", text,
                        "postedDate", now, "active", true, "rippleUserId", me.id));
                Set<Long> readers = new LinkedHashSet<>(b.members);
                readers.addAll(b.admins);
                readers.add(b.owner);
                readers.remove(me.id);
                for (long id : readers) {
                    Note unread = notes.stream().filter(n -> n.to == id && n.type == 13 && !n.read && Long.valueOf(b.id).equals(n.bowl))
                            .findFirst().orElse(null);
                    if (unread == null) {
                        notify(users.get(id), me, 13, "DROP_BOWL_MESSAGE_SENT", b, "count", "1");
                    } else {
                        unread.params.put("count", String.valueOf(Long.parseLong(unread.params.get("count")) + 1));
                        unread.created = now;
                    }
                }
                return ok(Json.obj());
            }
            default:
                return null;
        }
    }

    private Object bowlPage(List<Bowl> list, In in, User me) {
        long pageNo = in.n("pageNo", 1);
        List<Object> page = new ArrayList<>();
        for (Bowl b : page(list, pageNo, PAGE)) {
            page.add(bowlJson(b, me));
        }
        return ok(Json.obj("dropBowls", page, "pageNo", pageNo));
    }

    /** Bowls that pass the test and the search, newest first. */
    private List<Bowl> bowls(Predicate<Bowl> test, String search) {
        return bowls.values().stream()
                .filter(test)
                .filter(b -> matches(search, b.name, b.description, b.location))
                .sorted(Comparator.comparingLong((Bowl b) -> b.created).thenComparingLong(b -> b.id).reversed())
                .collect(Collectors.toList());
    }

    /** Open bowls near the given point made up to the snapshot time; private ones only for their people. */
    private List<Bowl> bowlsAround(User me, In in, String search, long snapshot, long now) {
        double lat = in.d("latitude");
        double lng = in.d("longitude");
        return bowls(b -> (b.expiry == 0 || b.expiry > now) && b.created <= snapshot
                && (b.typeId != 1 || b.owner == me.id || b.members.contains(me.id) || b.invited.contains(me.id))
                && metres(lat, lng, b.latitude, b.longitude) <= BOWLS_AROUND_METRES, search);
    }

    private List<User> bowlUsers(Bowl b, User me, String search) {
        List<User> list = new ArrayList<>();
        for (long id : b.members) {
            User u = users.get(id);
            if (u != null && u != me && matches(search, u.firstName, u.lastName, u.company, u.job)) {
                list.add(u);
            }
        }
        return list;
    }

    private void applyBowl(Bowl b, In in) {
        if (in.has("dropBowlName")) b.name = in.s("dropBowlName");
        if (in.has("dropBowlDescription")) b.description = in.s("dropBowlDescription");
        if (in.has("dropBowlImageUrl")) b.imageUrl = in.s("dropBowlImageUrl");
        if (in.has("dropBowlThumbnailUrl")) b.thumbnailUrl = in.s("dropBowlThumbnailUrl");
        if (in.has("dropBowlImage")) b.image = in.s("dropBowlImage");
        if (in.has("location")) b.location = in.s("location");
        if (in.has("latitude")) b.latitude = in.d("latitude");
        if (in.has("longitude")) b.longitude = in.d("longitude");
        if (in.has("dropBowlTypeId")) b.typeId = in.n("dropBowlTypeId", b.typeId);
        if (in.has("duration")) b.duration = in.n("duration", b.duration);
        if (in.has("canExpire")) b.expiry = in.b("canExpire") ? b.created + b.duration * DAY : 0;
    }

    private boolean editable(Bowl b, User me) {
        return b.owner == me.id || b.admins.contains(me.id);
    }

    private Bowl bowl(In in) {
        return bowls.get(num(in.s("dropBowlId"), -1));
    }

    private Map<String, Object> bowlJson(Bowl b, User viewer) {
        User owner = users.get(b.owner);
        return Json.obj("dropBowlId", b.id, "dropBowlName", b.name, "dropBowlDescription", b.description,
                "dropBowlImageUrl", b.imageUrl, "dropBowlThumbnailUrl", b.thumbnailUrl, "dropBowlImage", b.image,
                "dropBowlTypeId", String.valueOf(b.typeId), "latitude", String.valueOf(b.latitude),
                "longitude", String.valueOf(b.longitude), "location", b.location, "active", 1,
                "creationDate", b.created, "expiryDate", b.expiry, "duration", b.duration,
                "ownerUserId", String.valueOf(b.owner), "owner", owner == null ? Json.obj() : userJson(owner, viewer),
                "admins", adminsJson(b, viewer), "userCount", b.members.size(),
                "editable", String.valueOf(editable(b, viewer)));
    }

    private List<Object> adminsJson(Bowl b, User viewer) {
        List<Object> list = new ArrayList<>();
        for (long id : b.admins) {
            if (users.containsKey(id)) {
                list.add(Json.obj("rippleUser", userJson(users.get(id), viewer)));
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- notifications

    private static int group(int type) {
        switch (type) {
            case 13: return 2;
            case 14: return 3;
            case 11: return 4;
            case 6: case 7: case 8: case 12: case 18: return 5;
            default: return 1;
        }
    }

    private void notify(User to, User from, int type, String message, Bowl bowl, String... params) {
        if (to == null) {
            return;
        }
        Note n = new Note(newId(), to.id, from.id, type, message, bowl == null ? null : bowl.id, System.currentTimeMillis());
        n.params.put("userId", String.valueOf(from.id));
        n.params.put("firstName", from.firstName);
        n.params.put("lastName", from.lastName);
        if (bowl != null) {
            n.params.put("dropBowlId", String.valueOf(bowl.id));
            n.params.put("dropBowlName", bowl.name);
        }
        for (int k = 0; k + 1 < params.length; k += 2) {
            n.params.put(params[k], params[k + 1]);
        }
        notes.add(n);
    }

    private Object notifications(String path, In in, User me) {
        List<Note> mine = notes.stream().filter(n -> n.to == me.id)
                .sorted(Comparator.comparingLong((Note n) -> n.created).thenComparingLong(n -> n.id).reversed())
                .collect(Collectors.toList());
        long group = num(in.s("notificationGroupId"), 0);
        List<Note> inGroup = mine.stream().filter(n -> group == 0 || group(n.type) == group).collect(Collectors.toList());
        switch (path) {
            case "getnotificationssummary": {
                Map<String, Object> model = new LinkedHashMap<>();
                for (int g = 1; g <= SUMMARY_KEYS.length; g++) {
                    int fg = g;
                    model.put(SUMMARY_KEYS[g - 1], mine.stream().filter(n -> !n.read && group(n.type) == fg).count());
                }
                return ok(model);
            }
            case "getnotificationdetailcount":
                return ok(Json.obj("count", inGroup.size()));
            case "getnotificationsbygroup": {
                long pageNo = in.n("pageNo", 1);
                List<Object> page = new ArrayList<>();
                for (Note n : page(inGroup, pageNo, PAGE)) {
                    page.add(noteJson(n));
                }
                return ok(Json.obj("notifications", page, "pageNo", pageNo));
            }
            default:
                break;
        }
        long id = num(in.s("notificationId"), -1);
        Note n = mine.stream().filter(x -> x.id == id).findFirst().orElse(null);
        if (n == null) {
            return error("This notification is no longer available.");
        }
        Bowl b = n.bowl == null ? null : bowls.get(n.bowl);
        switch (path) {
            case "getnotificationdetails": {
                n.read = true;
                Map<String, Object> model = Json.obj("notification", noteJson(n));
                User about = users.get(n.type == 15 ? num(n.params.get("rippleUserId"), -1) : n.from);
                if (about != null) {
                    model.put("rippleUser", userJson(about, me));
                }
                if (b != null) {
                    model.put("dropBowl", bowlJson(b, me));
                    model.put("isUserPresent", b.members.contains(me.id));
                    if (n.type == 13 && !b.messages.isEmpty()) {
                        model.put("dropBowlMessage", b.messages.get(b.messages.size() - 1));
                    }
                }
                return ok(model);
            }
            case "getnotificationimages": {
                User from = users.get(n.from);
                return ok(Json.obj("rippleUserImageUrl", from == null ? "" : from.picture,
                        "dropBowlImageUrl", b == null ? "" : b.imageUrl));
            }
            case "getdropbowlmessagesnotificationdetail":
                n.read = true;
                if (b == null) {
                    return error("This drop bowl is no longer available.");
                }
                return ok(Json.obj("count", b.messages.size(), "dropBowl", bowlJson(b, me)));
            default:
                return null;
        }
    }

    private Map<String, Object> noteJson(Note n) {
        List<Object> params = new ArrayList<>();
        n.params.forEach((k, v) -> params.add(Json.obj("rippleNotificationId", n.id, "parameterKey", k,
                "parameterValue", v, "parameterType", 1)));
        User from = users.get(n.from);
        User to = users.get(n.to);
        boolean canExchange = n.type == 11 && from != null && to != null && !from.holds.containsKey(to.id)
                && requests.stream().anyMatch(r -> r.from == n.from && r.to == n.to);
        Bowl b = n.bowl == null ? null : bowls.get(n.bowl);
        Map<String, Object> json = Json.obj("rippleNotificationId", n.id, "rippleId", n.id, "rippleTypeId", n.type,
                "deviceId", 0, "message", n.message, "delivery", "", "status", "", "created", n.created,
                "modified", n.created, "noOfTries", 0, "read", String.valueOf(n.read),
                "canExchangeCard", String.valueOf(canExchange), "initiatorUserId", String.valueOf(n.from),
                "targetUserPresentInDropBowl", String.valueOf(b != null && b.members.contains(n.to)),
                "notificationParameters", params);
        if (n.bowl != null) {
            json.put("dropBowlId", String.valueOf(n.bowl));
        }
        return json;
    }

    // ---------------------------------------------------------------- statistics

    private Object statistics(String path, In in, Object body, User me) {
        switch (path) {
            case "uploadstatisticinfo":
                if (body instanceof List) {
                    for (Object e : (List<?>) body) {
                        if (e instanceof Map && !((Map<?, ?>) e).isEmpty()) {
                            Map<Object, Object> event = new LinkedHashMap<>((Map<?, ?>) e);
                            event.put("fromUserId", me.id);
                            events.add(event);
                        }
                    }
                }
                return ok(Json.obj());
            case "getuserstatistics":
                return ok(Json.obj("networkUsersCount", users.values().stream().filter(u -> u.holds.containsKey(me.id)).count(),
                        "shareCount", countEvents(2, me.id, null), "viewCount", countEvents(1, me.id, null),
                        "dropbowlCount", bowls(b -> b.members.contains(me.id), null).size()));
            case "getdropbowluserstatistics": {
                if (in.has("dropBowlId")) {
                    Bowl b = bowl(in);
                    if (b == null) {
                        return error("This drop bowl is no longer available.");
                    }
                    return ok(Json.obj("dropbowlViewCount", countEvents(3, null, b.id), "userCount", b.members.size(),
                            "viewCount", countEvents(1, null, b.id), "shareCount", countEvents(2, null, b.id)));
                }
                long pageNo = in.n("pageNo", 1);
                List<Object> page = new ArrayList<>();
                for (Bowl b : page(bowls(x -> x.members.contains(me.id), in.text("searchText")), pageNo, PAGE)) {
                    page.add(Json.obj("cardViewedCount", countEvents(1, me.id, b.id),
                            "cardSharedCount", countEvents(2, me.id, b.id), "dropBowl", bowlJson(b, me)));
                }
                return ok(Json.obj("dropBowlUserStatistics", page, "pageNo", pageNo));
            }
            default:
                return null;
        }
    }

    /** Uploaded events of one kind, about a user and/or inside a drop bowl (null = any). */
    private long countEvents(int kind, Long target, Long bowl) {
        return events.stream().filter(e -> num(e.get("functinalityId"), 0) == kind
                && (target == null || num(e.get("targetUserId"), -1) == target)
                && (bowl == null || num(e.get("dropbowlId"), -1) == bowl)).count();
    }

    // ---------------------------------------------------------------- users

    private User userByPhone(String phone) {
        return users.values().stream().filter(u -> u.phone.equals(phone)).findFirst().orElse(null);
    }

    private User user(String id) {
        return users.get(num(id, -1));
    }

    private void applyProfile(User u, In in) {
        if (in.has("firstName")) u.firstName = in.s("firstName");
        if (in.has("lastName")) u.lastName = in.s("lastName");
        if (in.has("company")) u.company = in.s("company");
        if (in.has("myJob")) u.job = in.s("myJob");
        if (in.has("status")) u.status = in.s("status");
        if (in.has("skills") && in.list("skills") == null) u.skills = in.s("skills");
        if (in.has("portfolioLink")) u.portfolioLink = in.s("portfolioLink");
        if (in.has("website")) u.website = in.s("website");
        if (in.has("profilePictureURL")) u.picture = in.s("profilePictureURL");
        if (in.has("thumbnailUrl")) u.thumbnail = in.s("thumbnailUrl");
        if (in.list("emailIds") != null) {
            u.emails.clear();
            for (Object o : in.list("emailIds")) {
                Map<?, ?> e = o instanceof Map ? (Map<?, ?>) o : Map.of();
                String email = String.valueOf(e.get("emailId") == null ? "" : e.get("emailId")).trim();
                if (!email.isEmpty()) {
                    u.emails.add(Json.obj("rippleEmailId", newId(), "emailId", email,
                            "label", e.get("label") == null ? "Primary" : e.get("label")));
                }
            }
        }
        u.lastUpdated = System.currentTimeMillis();
    }

    private Map<String, Object> userJson(User u, User viewer) {
        List<Object> emails = new ArrayList<>();
        for (Map<String, Object> e : u.emails) {
            Map<String, Object> email = new LinkedHashMap<>(e);
            email.put("active", 1);
            email.put("rippleUserId", u.id);
            emails.add(email);
        }
        List<Object> phones = List.of(Json.obj("phoneNumberId", u.id, "phoneNumber", u.phone, "label", "Mobile",
                "primary", true, "verified", true, "active", true, "rippleUserId", u.id));
        boolean other = viewer != null && viewer != u;
        return Json.obj("rippleUserId", u.id, "userName", u.userName, "firstName", u.firstName, "lastName", u.lastName,
                "company", u.company, "job", u.job, "status", u.status, "skills", u.skills,
                "userSkills", skillsJson(u), "portfolioLink", u.portfolioLink, "website", u.website,
                "profilePictureURL", u.picture, "thumbnailUrl", u.thumbnail, "lastUpdated", String.valueOf(u.lastUpdated),
                "emailIds", emails, "phoneNumbers", phones,
                "isContactPresent", other && u.holds.containsKey(viewer.id),
                "isReceivedCardExchangeRequest", other && requests.stream().anyMatch(r -> r.from == u.id && r.to == viewer.id),
                "isSentCardExchangeRequest", other && requests.stream().anyMatch(r -> r.from == viewer.id && r.to == u.id));
    }

    private List<Object> skillsJson(User u) {
        List<Object> list = new ArrayList<>();
        u.userSkills.forEach((id, visibility) -> list.add(Json.obj("skillId", id, "skillDisplayText", skillNames.get(id),
                "visibilityType", visibility, "rippleUserId", u.id)));
        return list;
    }

    private void hold(User holder, User owner, long now) {
        holder.holds.put(owner.id, now);
        holder.dropped.remove(owner.id);
    }

    private List<ExchangeRequest> received(User me) {
        List<ExchangeRequest> list = new ArrayList<>();
        for (ExchangeRequest r : requests) {
            if (r.to == me.id && users.containsKey(r.from)) {
                list.add(0, r);
            }
        }
        return list;
    }

    /** Other users whose card is on (visible) near my stored location, nearest first. */
    private List<User> usersAround(User me, String search, long now) {
        if (me.latitude == null) {
            return List.of();
        }
        return users.values().stream()
                .filter(u -> u != me && u.latitude != null && u.visibleUntil >= now
                        && metres(me.latitude, me.longitude, u.latitude, u.longitude) <= USERS_AROUND_METRES
                        && matches(search, u.firstName, u.lastName, u.company, u.job))
                .sorted(Comparator.comparingDouble((User u) -> metres(me.latitude, me.longitude, u.latitude, u.longitude))
                        .thenComparingLong(u -> u.id))
                .collect(Collectors.toList());
    }

    private void deleteUser(User me, long now) {
        users.remove(me.id);
        byHash.values().removeIf(u -> u == me);
        tokens.values().removeIf(id -> id == me.id);
        requests.removeIf(r -> r.from == me.id || r.to == me.id);
        for (User u : users.values()) {
            if (u.holds.remove(me.id) != null) {
                u.dropped.put(me.id, now);
            }
        }
        for (Iterator<Bowl> it = bowls.values().iterator(); it.hasNext(); ) {
            Bowl b = it.next();
            if (b.owner == me.id) {
                it.remove();
            } else {
                b.members.remove(me.id);
                b.admins.remove(me.id);
                b.invited.remove(me.id);
            }
        }
        notes.removeIf(n -> n.to == me.id || n.from == me.id || (n.bowl != null && !bowls.containsKey(n.bowl)));
        Servers.log("user " + me.id + " deleted");
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> ok(Object model) {
        return ok(model, "");
    }

    private static Map<String, Object> ok(Object model, String message) {
        return Json.obj("hasError", false, "message", message, "model", model);
    }

    private static Map<String, Object> error(String message) {
        return Json.obj("hasError", true, "message", message, "model", Json.obj());
    }

    private static <T> List<T> page(List<T> all, long pageNo, int size) {
        long from = Math.max(0, (pageNo - 1) * size);
        return from >= all.size() ? List.of() : all.subList((int) from, (int) Math.min(all.size(), from + size));
    }

    private static boolean matches(String search, String... fields) {
        if (search == null) {
            return true;
        }
        String s = search.toLowerCase();
        for (String f : fields) {
            if (f != null && f.toLowerCase().contains(s)) {
                return true;
            }
        }
        return false;
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    static long num(Object v, long fallback) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v == null ? fallback : (long) Double.parseDouble(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private long newId() {
        return ++lastId;
    }

    private String newSecret() {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** The request's parameters: query string and JSON body fields together. */
    private static final class In {
        private final Map<String, Object> values = new HashMap<>();

        In(Map<String, String> query, Map<?, ?> body) {
            values.putAll(query);
            if (body != null) {
                body.forEach((k, v) -> values.put(String.valueOf(k), v));
            }
        }

        boolean has(String k) {
            return values.get(k) != null;
        }

        String s(String k) {
            Object v = values.get(k);
            return v == null ? null : String.valueOf(v);
        }

        /** A search or filter text: absent, empty and "null" all mean none. */
        String text(String k) {
            String v = s(k);
            return v == null || v.trim().isEmpty() || v.equals("null") ? null : v.trim();
        }

        long n(String k, long fallback) {
            return num(values.get(k), fallback);
        }

        double d(String k) {
            try {
                return Double.parseDouble(String.valueOf(values.get(k)));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        boolean b(String k) {
            String v = String.valueOf(values.get(k));
            return v.equalsIgnoreCase("true") || v.equals("1");
        }

        List<?> list(String k) {
            Object v = values.get(k);
            return v instanceof List ? (List<?>) v : null;
        }
    }
}
