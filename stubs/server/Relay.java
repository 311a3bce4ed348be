// Stand-in for the school backend: the IM relay under /im/ that the NIM stand-in talks to.
//
// Protocol. Bodies are UTF-8 JSON; every answer has HTTP 200 and is
// {"code":200,"data":...} or {"code":<n>,"message":"..."}.
//  POST /im/rpc     {"op","account","token",...args}; token must be upper-hex MD5(account); login needs a seeded user (302).
//  GET  /im/events?account=A&token=T&after=N&client=C -> {"seq":<last or N>,"events":[{"seq","type","data"}]}; per-account
//       queue, events with seq <= N are dropped on fetch (the client polls ~300 ms from after=0, so offline events wait).
//       Each login gets a new client id C; a client whose account has logged in again since gets only kickout {}.
//  POST /im/upload?account=A&token=T&name=F  raw bytes -> {"url":"http://<host>/files/<id>","md5":<lower hex>,"size"}.
//  MSG {uuid,sessionId,sessionType P2P|Team,from,fromNick,time,msgType,content,status,attach,remoteExt,pushContent,revoked}
//  TEAM {tid,name,creator,type,extension,announcement,mute,dismissed}  MEMBER {tid,account,type Owner|Manager|Normal,nick}
//  USER {account,name,avatar}  NOTIF (attach of msgType notification) {type,targets}
//  ops: login, logout, send (event msg; P2P copy has sessionId = sender), query, revoke (508 if not sender; event revoke),
//  notify (event notify {from,to,content,time}), team.create/get(803)/members/add/remove(802)/quit/dismiss(802)/update/
//  nick/managers/mute (events member.update, member.remove, team.remove, team.update and notification msgs),
//  user.get, av.call (event av.incoming), av.ack (event av.ack), av.hangup (event av.hangup). Kick-out is event kickout {}.
//  The backend's NimServer endpoints queue notify events through pushNotify exactly like the notify op.
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import server.Json.Obj;

public class Relay {
    private final Store store;
    public final Map<String, Deque<Obj>> queues = new HashMap<>();
    private final Map<String, Long> seqs = new HashMap<>();
    public final Map<String, Obj> msgs = new LinkedHashMap<>();
    public final Map<String, Obj> teams = new LinkedHashMap<>();
    public final Map<String, Map<String, Obj>> members = new HashMap<>();
    private final Set<String> mutes = new HashSet<>();
    private final Map<String, String> clients = new HashMap<>();   // account -> client id of its newest login
    private final Map<Long, String[]> calls = new HashMap<>();

    static class Err extends RuntimeException {
        final int code;
        Err(int code, String m) { super(m); this.code = code; }
    }

    Relay(Store store) { this.store = store; }

    public static String md5(byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) s.append(String.format("%02X", x));
            return s.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    void handle(SchoolServer.Req r) throws IOException {
        String path = r.ex.getRequestURI().getPath();
        Object data;
        try {
            synchronized (store) {
                if (path.endsWith("/rpc")) data = rpc(r.json);
                else if (path.endsWith("/events")) data = events(r.s("account"), r.s("token"), Json.num(r.s("after")), r.s("client"));
                else if (path.endsWith("/upload")) {
                    check(r.s("account"), r.s("token"));
                    Obj f = store.saveFile(r.s("name"), r.body, r.s("account"), r.host);
                    data = Json.obj("url", f.s("fileUrl"), "md5", md5(r.body).toLowerCase(), "size", (long) r.body.length);
                } else throw new Err(404, "unknown path");
            }
            r.send(200, Json.write(Json.obj("code", 200, "data", data)));
        } catch (Err e) {
            r.send(200, Json.write(Json.obj("code", e.code, "message", e.getMessage())));
        } catch (RuntimeException e) {
            r.send(200, Json.write(Json.obj("code", 500, "message", String.valueOf(e))));
        }
    }

    private void check(String account, String token) {
        if (account.isEmpty() || !md5(account.getBytes(StandardCharsets.UTF_8)).equals(token)) throw new Err(302, "token mismatch");
    }

    /** Queues one event for an account (a snapshot of the data, so later changes do not alter it). */
    public void push(String account, String type, Object data) {
        long seq = seqs.merge(account, 1L, Long::sum);
        queues.computeIfAbsent(account, k -> new ArrayDeque<>()).add(Json.obj("seq", seq, "type", type, "data", Json.parse(Json.write(data))));
    }

    /** A custom notification from one account to another, as the notify op queues it. */
    public void pushNotify(String from, String to, String content) {
        push(to, "notify", Json.obj("from", from, "to", to, "content", content, "time", System.currentTimeMillis()));
    }

    private Obj events(String account, String token, long after, String client) {
        check(account, token);
        if (!client.isEmpty() && !client.equals(clients.get(account)))   // logged in elsewhere since: this login is over
            return Json.obj("seq", after, "events", List.of(Json.obj("seq", after, "type", "kickout", "data", Json.obj())));
        Deque<Obj> q = queues.computeIfAbsent(account, k -> new ArrayDeque<>());
        q.removeIf(e -> e.l("seq") <= after);
        List<Obj> list = new ArrayList<>(q);
        q.removeIf(e -> e.s("type").equals("kickout"));   // a kick-out ends the session online now, not a later one
        return Json.obj("seq", list.isEmpty() ? after : list.get(list.size() - 1).l("seq"), "events", list);
    }

    private Obj user(String account) {
        Obj u = store.user(account);
        return u == null ? null : Json.obj("account", account, "name", u.s("name"), "avatar", u.s("image"));
    }

    private Object rpc(Obj a) {
        String me = a.s("account"), op = a.s("op");
        check(me, a.s("token"));
        switch (op) {
            case "login":
                if (store.user(me) == null) throw new Err(302, "unknown account");
                String client = UUID.randomUUID().toString();
                clients.put(me, client);
                return user(me).with("client", client);
            case "logout":
                return null;
            case "send": {
                Obj m = new Obj();
                m.putAll(a.o("msg"));
                if (m.s("uuid").isEmpty()) m.put("uuid", UUID.randomUUID().toString());
                m.with("from", me, "fromNick", store.name(me), "time", System.currentTimeMillis(), "status", "success", "revoked", false);
                if ("Team".equals(m.s("sessionType"))) {
                    Map<String, Obj> ms = teamMembers(m.s("sessionId"));
                    if (!ms.containsKey(me) || team(m.s("sessionId")).b("dismissed")) throw new Err(802, "not a team member");
                }
                msgs.put(m.s("uuid"), m);
                deliver(m, "msg");
                return m;
            }
            case "query": {
                List<Obj> r = new ArrayList<>();
                for (String id : a.ss("uuids")) if (msgs.containsKey(id)) r.add(msgs.get(id));
                return r;
            }
            case "revoke": {
                Obj m = msgs.get(a.s("uuid"));
                if (m == null) throw new Err(404, "no such message");
                if (!m.s("from").equals(me)) throw new Err(508, "only the sender may revoke");
                m.put("revoked", true);
                deliver(m, "revoke");
                return null;
            }
            case "notify": {
                String to = a.s("to");
                if ("Team".equals(a.s("sessionType")) && teams.containsKey(to)) {
                    for (String acc : teamMembers(to).keySet()) if (!acc.equals(me)) pushNotify(me, acc, a.s("content"));
                } else pushNotify(me, to, a.s("content"));
                return null;
            }
            case "user.get": {
                List<Obj> r = new ArrayList<>();
                for (String acc : a.ss("accounts")) { Obj u = user(acc); if (u != null) r.add(u); }
                return r;
            }
            case "av.call": {
                long chatId = store.nextId();
                calls.put(chatId, new String[]{me, a.s("to")});
                push(a.s("to"), "av.incoming", Json.obj("chatId", chatId, "account", me, "extra", a.get("extra"), "type", a.s("type")));
                return Json.obj("chatId", chatId, "account", a.s("to"), "extra", a.get("extra"));
            }
            case "av.ack":
            case "av.hangup": {
                long chatId = a.l("chatId");
                String[] c = calls.get(chatId);
                if (c == null) throw new Err(404, "no such call");
                String other = c[0].equals(me) ? c[1] : c[0];
                Obj ev = Json.obj("chatId", chatId, "account", me);
                if (op.equals("av.ack")) ev.put("event", a.s("event"));
                if (op.equals("av.hangup") || !"CALLEE_ACK_AGREE".equals(a.s("event"))) calls.remove(chatId);
                push(other, op, ev);
                return null;
            }
            default:
                if (op.startsWith("team.")) return teamOp(op, me, a);
                throw new Err(400, "unknown op " + op);
        }
    }

    /** Sends a message event: P2P to the receiver (its copy's sessionId is the sender), Team to every member but the sender. */
    private void deliver(Obj m, String type) {
        if ("Team".equals(m.s("sessionType"))) {
            for (String acc : teamMembers(m.s("sessionId")).keySet()) if (!acc.equals(m.s("from"))) push(acc, type, m);
        } else if (!m.s("sessionId").equals(m.s("from"))) {
            Obj copy = new Obj();
            copy.putAll(m);
            copy.put("sessionId", m.s("from"));
            push(m.s("sessionId"), type, copy);
        }
    }

    private Obj team(String tid) {
        Obj t = teams.get(tid);
        if (t == null) throw new Err(803, "no such team");
        return t;
    }

    private Map<String, Obj> teamMembers(String tid) { return members.computeIfAbsent(tid, k -> new LinkedHashMap<>()); }

    private Obj teamView(Obj t, String account) {
        Obj v = new Obj();
        v.putAll(t);
        v.put("mute", mutes.contains(t.s("tid") + "/" + account));
        return v;
    }

    private void toAll(Iterable<String> accounts, String type, Object data) { for (String acc : accounts) push(acc, type, data); }

    /** Posts a notification message (NOTIF attach) into the team session for the given accounts. */
    private void notification(String tid, String from, String type, List<String> targets, Iterable<String> to) {
        Obj m = Json.obj("uuid", UUID.randomUUID().toString(), "sessionId", tid, "sessionType", "Team", "from", from,
                "fromNick", store.name(from), "time", System.currentTimeMillis(), "msgType", "notification", "content", "",
                "status", "success", "attach", Json.write(Json.obj("type", type, "targets", targets)), "revoked", false);
        msgs.put(m.s("uuid"), m);
        toAll(to, "msg", m);
    }

    private static String field(String f) { return f.isEmpty() ? f : Character.toLowerCase(f.charAt(0)) + f.substring(1); }

    private Object teamOp(String op, String me, Obj a) {
        if (op.equals("team.create")) {
            String tid = "" + store.nextId();
            Obj t = Json.obj("tid", tid, "name", a.s("name"), "creator", me, "type", a.s("type").isEmpty() ? "Advanced" : a.s("type"),
                    "extension", "", "announcement", "", "mute", false, "dismissed", false);
            for (Map.Entry<String, Object> f : a.o("fields").entrySet()) t.put(field(f.getKey()), f.getValue());
            teams.put(tid, t);
            Map<String, Obj> ms = teamMembers(tid);
            ms.put(me, Json.obj("tid", tid, "account", me, "type", "Owner", "nick", ""));
            List<String> invited = new ArrayList<>();
            for (String acc : a.ss("members"))
                if (!ms.containsKey(acc)) { ms.put(acc, Json.obj("tid", tid, "account", acc, "type", "Normal", "nick", "")); invited.add(acc); }
            toAll(ms.keySet(), "member.update", new ArrayList<>(ms.values()));
            notification(tid, me, "InviteMember", invited, ms.keySet());
            return teamView(t, me);
        }
        String tid = a.s("tid");
        Obj t = team(tid);
        Map<String, Obj> ms = teamMembers(tid);
        Obj mine = ms.get(me);
        List<String> all = new ArrayList<>(ms.keySet());
        switch (op) {
            case "team.get":
                return teamView(t, me);
            case "team.members":
                return new ArrayList<>(ms.values());
            case "team.add": {
                List<String> added = new ArrayList<>();
                List<Obj> changed = new ArrayList<>();
                for (String acc : a.ss("accounts"))
                    if (!ms.containsKey(acc)) {
                        Obj m = Json.obj("tid", tid, "account", acc, "type", "Normal", "nick", "");
                        ms.put(acc, m);
                        added.add(acc);
                        changed.add(m);
                    }
                toAll(ms.keySet(), "member.update", changed);
                notification(tid, me, "InviteMember", added, ms.keySet());
                return added;
            }
            case "team.remove": {
                if (mine == null || mine.s("type").equals("Normal")) throw new Err(802, "no permission");
                Obj gone = ms.remove(a.s("target"));
                if (gone == null) throw new Err(804, "not a member");
                toAll(all, "member.remove", listOf(gone));
                notification(tid, me, "KickMember", listOf(a.s("target")), all);
                return null;
            }
            case "team.quit": {
                Obj gone = ms.remove(me);
                if (gone == null) throw new Err(804, "not a member");
                toAll(all, "member.remove", listOf(gone));
                notification(tid, me, "LeaveTeam", listOf(me), all);
                return null;
            }
            case "team.dismiss":
                if (mine == null || !mine.s("type").equals("Owner")) throw new Err(802, "only the owner may dismiss");
                t.put("dismissed", true);
                toAll(all, "team.remove", t);
                notification(tid, me, "DismissTeam", new ArrayList<>(), all);
                return null;
            case "team.update":
                t.put(field(a.s("field")), a.get("value"));
                toAll(all, "team.update", listOf(t));
                return null;
            case "team.nick":
                if (mine == null) throw new Err(804, "not a member");
                mine.put("nick", a.s("nick"));
                toAll(all, "member.update", listOf(mine));
                return null;
            case "team.managers": {
                List<Obj> changed = new ArrayList<>();
                for (String acc : a.ss("accounts")) {
                    Obj m = ms.get(acc);
                    if (m == null || m.s("type").equals("Owner")) continue;
                    m.put("type", a.b("add") ? "Manager" : "Normal");
                    changed.add(m);
                }
                toAll(all, "member.update", changed);
                return changed;
            }
            case "team.mute":
                if (a.b("mute")) mutes.add(tid + "/" + me); else mutes.remove(tid + "/" + me);
                return null;
            default:
                throw new Err(400, "unknown op " + op);
        }
    }

    @SafeVarargs
    private static <T> List<T> listOf(T... items) { return new ArrayList<>(java.util.Arrays.asList(items)); }
}
