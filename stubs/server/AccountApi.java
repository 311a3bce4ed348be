// Stand-in for the school backend: account, student, school/contacts, NimServer, third-party and course endpoints.
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import server.Json.Obj;
import server.SchoolServer.Req;

import static server.SchoolServer.need;

final class AccountApi {
    private AccountApi() { }

    static void register(SchoolServer srv) {
        Store st = srv.store;
        Relay relay = srv.relay;
        Random rnd = new Random();

        // ---- Account
        srv.route("/api/Account/CurrentInfo", r -> st.currentInfo(r.user));
        srv.route("/api/Account/IdentityList", r -> {
            List<Obj> out = new ArrayList<>();
            Obj u = st.userByMobile(r.s("mobile"));
            if (u == null) return out;
            String confirmed = u.containsKey("confirmed") && !u.b("confirmed") ? "0" : "1";
            if (st.isTeacher(u)) out.add(identity(st, u, "0", u.s("name"), u.s("teacherId"), confirmed));
            if (st.isParent(u)) {
                Obj child = st.student(u.os("children").get(0).s("student"));
                out.add(identity(st, u, "1", child == null ? "" : child.s("name"), u.s("parentId"), confirmed));
            }
            return out;
        });
        SchoolServer.Handler confirm = r -> {
            Obj u = st.user(r.s("user_id"));
            need(u != null && (r.user == u || u.s("mobile").equals(r.s("mobile"))), "用户不存在");
            boolean ok = "0".equals(r.s("usertype")) ? u.s("name").equals(r.s("name").trim()) : false;
            for (Obj ch : u.os("children")) { Obj s = st.student(ch.s("student")); ok |= s != null && s.s("name").equals(r.s("name").trim()); }
            need(ok, "姓名与学校登记的信息不一致");
            u.put("confirmed", true);
            return null;
        };
        srv.route("/api/Message/SendMessage", confirm);
        srv.route("/api/Account/IdentityConfrim", confirm);
        srv.route("/api/Account/Captcha", r -> {
            Obj u = st.userByMobile(r.s("Mobile"));
            need(u != null, "该手机号未注册");
            sendCode(st, r.s("Mobile"), rnd);
            return !u.containsKey("confirmed") || u.b("confirmed");   // the app reads data as "identity confirmed"
        });
        srv.route("/api/Account/ReSetpass", r -> {
            Obj u = st.userByMobile(r.s("Mobile"));
            need(u != null, "该手机号未注册");
            need(!r.s("captcha").isEmpty() && r.s("captcha").equals(st.captchas.get(u.s("mobile"))), "验证码错误");
            if (!"Empty".equals(r.s("pass"))) {
                need(r.s("pass").length() >= 6, "密码至少6位");
                u.put("password", r.s("pass"));
                st.captchas.remove(u.s("mobile"));
            }
            return null;
        });
        srv.route("/api/Account/ChangePassword", r -> {
            need(r.user.s("password").equals(r.s("oldPassword")), "原密码错误");
            need(r.s("newPassword").equals(r.s("confirmPassword")), "两次输入的新密码不一致");
            need(r.s("newPassword").length() >= 6, "密码至少6位");
            r.user.put("password", r.s("newPassword"));
            return null;
        });
        srv.route("/api/Account/ChangePhoneCaptcha", r -> {
            need(r.s("mobile").matches("1\\d{10}"), "手机号格式不正确");
            need(st.userByMobile(r.s("mobile")) == null, "该手机号已被使用");
            sendCode(st, r.s("mobile"), rnd);
            return null;
        });
        srv.route("/api/Account/ChangePhone", r -> {
            need(!r.s("captcha").isEmpty() && r.s("captcha").equals(st.captchas.get(r.s("mobile"))), "验证码错误");
            need(st.userByMobile(r.s("mobile")) == null, "该手机号已被使用");
            st.captchas.remove(r.s("mobile"));
            r.user.put("mobile", r.s("mobile"));
            return null;
        });
        srv.route("/api/Account/ScanLogin", r -> {     // oType 1: scanned, 2: confirmed; codes come from /web/login
            String code = r.s("Code");
            need(code.contains("xstlogin:"), "无法识别的二维码");
            Obj web = Store.find(st.scanLogins, "code", code.substring(code.indexOf("xstlogin:") + 9));
            need(web != null && !"confirmed".equals(web.s("state")) && System.currentTimeMillis() - web.l("time") < 5 * 60000,
                    "二维码已失效，请刷新网页后重新扫描");
            if ("2".equals(r.s("oType"))) {
                need("scanned".equals(web.s("state")) && web.s("user").equals(r.me()), "请先扫描网页上的二维码");
                web.put("state", "confirmed");
            } else web.with("state", "scanned", "user", r.me());
            return null;
        });
        srv.route("/api/Account/AppVersion", r -> st.version);
        srv.route("/api/School/OpenExperience", r -> st.school.i("experience"));

        // ---- Student
        srv.route("/api/Student/UpdateParentInfo", r -> {
            Obj link = childLink(st, r.user, r.s("student_id"));
            String xml = r.s("Xml");
            String name = xmlAttr(xml, "student_name"), call = xmlAttr(xml, "callname"), mobile = xmlAttr(xml, "mobile");
            if (!call.isEmpty()) link.put("callName", call);
            if (!name.isEmpty()) st.student(r.s("student_id")).put("name", name);
            if (!mobile.isEmpty() && !mobile.equals(r.user.s("mobile"))) {
                need(st.userByMobile(mobile) == null, "该手机号已被使用");
                r.user.put("mobile", mobile);
            }
            return null;
        });
        srv.route("/api/Student/UpdateStudentInfo", r -> {
            Obj s = st.student(r.s("student_id"));
            need(s != null, "学生不存在");
            need(st.isHead(r.user, s.s("classId")) || hasChild(r.user, s), "无权修改该学生信息");
            if (!r.s("name").trim().isEmpty()) s.put("name", r.s("name").trim());
            if (!r.s("birthday").isEmpty()) s.put("birthday", r.s("birthday"));
            if (!r.s("face").isEmpty()) s.put("face", r.s("face"));
            return null;
        });
        srv.route("/api/Student/StudentInfo", r -> {
            Obj s = Store.find(st.students, "code", r.s("student_code"));
            need(s != null, "未找到该学生");
            boolean mine = st.teachClassIds(r.user).contains(s.s("classId")) || hasChild(r.user, s);
            return Json.obj("name", s.s("name"), "school_name", st.school.s("name"), "class_name", st.cls(s.s("classId")).s("name"),
                    "student_code", mine ? s.s("code") : "", "face", s.s("face"));
        });

        // ---- School and contacts
        srv.route("/api/School/ShoolGroupClass", r -> {
            List<Obj> out = new ArrayList<>();
            List<String> ids = st.teachClassIds(r.user);
            for (String c : st.childClassIds(r.user)) if (!ids.contains(c)) ids.add(c);
            for (Obj c : st.classes)
                if (ids.contains(c.s("id"))) out.add(group(st, c.s("id"), 1, c.s("name"), c.i("numType")));
            for (Obj g : st.groups) if (g.ss("members").contains(r.me())) out.add(group(st, g.s("id"), 0, g.s("name"), -1));
            for (Obj g : st.customGroups) if (g.s("owner").equals(r.me())) out.add(group(st, g.s("id"), 0, g.s("name"), -1));
            return out;
        });
        srv.route("/api/School/ClassParentList", r -> {
            List<Obj> out = new ArrayList<>();
            for (Obj[] p : st.parentsOf(r.s("ClassId")))
                out.add(Json.obj("user_id", p[0].s("id"), "name", p[2].s("name") + p[1].s("callName"), "parent_id", p[0].s("parentId"),
                        "face", p[0].s("image"), "student_id", p[2].s("id"), "virtual_num", "0", "parent_mobile", p[0].s("mobile"),
                        "loginCount", p[0].i("loginCount")));
            return out;
        });
        srv.route("/api/School/GroupTeacherList", r -> {
            Obj g = Store.find(st.groups, "id", r.s("GroupId"));
            if (g == null) g = Store.find(st.customGroups, "id", r.s("GroupId"));
            List<Obj> out = new ArrayList<>();
            List<String> members = g != null ? g.ss("members") : new ArrayList<>();
            if (g == null) for (Obj t : st.teachersOf(r.s("GroupId"))) members.add(t.s("id"));
            for (String id : members) {
                Obj u = st.user(id);
                if (u != null) out.add(teacherRow(st, u).with("teacher_id", u.s("teacherId")));
            }
            return out;
        });
        srv.route("/api/School/UserTeacherList", r -> {
            List<Obj> out = new ArrayList<>();
            for (Obj u : st.users) {
                if (!st.isTeacher(u)) continue;
                List<Obj> entries = st.teachEntries(u);
                if (entries.isEmpty()) out.add(teacherRow(st, u).with("class_id", "0", "subject_name", "", "userType", "1"));
                for (Obj e : entries)
                    out.add(teacherRow(st, u).with("class_id", e.s("classId"), "subject_name", e.s("subjectName"), "userType", e.s("userType")));
            }
            return out;
        });
        srv.route("/api/School/SubjectList", r -> {
            List<Obj> out = new ArrayList<>();
            for (Obj s : st.subjects) out.add(Json.obj("school_id", st.school.l("id"), "subject_id", s.s("id"), "subject_name", s.s("name")));
            return out;
        });
        srv.route("/api/School/ClassRoomList", r -> {
            List<Obj> out = new ArrayList<>();
            for (Obj c : st.classes) {
                List<String> heads = new ArrayList<>();
                for (String h : c.ss("head")) heads.add(st.name(h));
                boolean teaches = false;
                for (Object e : r.user.a("teach")) teaches |= Json.str(((List<?>) e).get(0)).equals(c.s("id"));
                out.add(Json.obj("classId", c.l("id"), "className", c.s("name"), "classSplice", c.s("name"),
                        "schoolId", st.school.l("id"), "schoolName", st.school.s("name"), "gradeId", c.l("gradeId"),
                        "gradeName", c.s("gradeName"), "state", 1, "headTeacher", String.join(",", heads),
                        "userFlag", (st.isHead(r.user, c.s("id")) ? 2 : 0) | (teaches ? 4 : 0), "classLogo", ""));
            }
            return out;
        });


        // ---- NimServer: class membership, texts and pushes
        srv.route("/api/NimServer/JoinClass", r -> {
            Obj c = st.cls(r.s("class_id"));
            need(c != null, "班级不存在");
            need(r.s("user_id").equals(r.me()) && st.isTeacher(r.user), "只有老师可以加入班级");
            List<String> subjects = r.list("subject_id");
            need("0".equals(r.s("usertype")) || !subjects.isEmpty(), "请选择任教科目");
            if ("0".equals(r.s("usertype")) && !c.ss("head").contains(r.me())) c.a("head").add(r.me());
            List<Object> teach = r.user.a("teach");
            for (String sub : subjects) {
                boolean has = false;
                for (Object e : teach) has |= Json.str(((List<?>) e).get(0)).equals(c.s("id")) && Json.str(((List<?>) e).get(1)).equals(sub);
                if (!has) { List<Object> e = new ArrayList<>(); e.add(c.l("id")); e.add(Json.num(sub)); teach.add(e); }
            }
            contactsChanged(st, relay, r.me(), st.classAccounts(c.s("id")));
            return null;
        });
        srv.route("/api/NimServer/ExitClass", r -> {
            Obj c = st.cls(r.s("class_id")), u = st.user(r.s("user_id"));
            need(c != null && u != null, "班级或用户不存在");
            need(u == r.user || st.isHead(r.user, c.s("id")), "只有班主任可以移除成员");
            List<String> before = st.classAccounts(c.s("id"));
            need(before.contains(u.s("id")), "该用户不在班级中");
            Obj s = st.student(r.s("student_id"));
            if (s != null || !st.teachClassIds(u).contains(c.s("id"))) {
                u.a("children").removeIf(o -> {
                    Obj x = st.student(((Obj) o).s("student"));
                    return x != null && x.s("classId").equals(c.s("id")) && (s == null || x == s);
                });
            } else {
                c.a("head").remove(u.s("id"));
                u.a("teach").removeIf(e -> Json.str(((List<?>) e).get(0)).equals(c.s("id")));
            }
            contactsChanged(st, relay, r.me(), before);
            return null;
        });
        srv.route("/api/NimServer/CreateParent", r -> {
            Obj c = st.cls(r.s("class_id"));
            need(c != null, "班级不存在");
            need(st.isHead(r.user, c.s("id")), "只有班主任可以添加家长");
            String name = r.s("student_name").trim(), mobile = r.s("mobile").trim();
            need(!name.isEmpty() && mobile.matches("1\\d{10}"), "请填写学生姓名和正确的手机号");
            Obj s = null;
            for (Obj x : st.studentsOf(c.s("id"))) if (x.s("name").equals(name)) s = x;
            if (s == null) st.students.add(s = Json.obj("id", st.nextId(), "name", name, "classId", c.l("id"), "num", "", "code", "", "birthday", ""));
            Obj u = st.userByMobile(mobile);
            if (u == null) {
                String password = String.format("%06d", rnd.nextInt(1000000));
                st.users.add(u = Json.obj("id", "" + st.nextId(), "name", name + r.s("callname"), "mobile", mobile, "password", password,
                        "sex", 0, "loginCount", 0, "teach", new ArrayList<>(), "children", new ArrayList<>()));
                sms(st, mobile, "【学事通】" + r.s("teacher_name") + "老师已将您加入" + c.s("name") + "，登录密码" + password);
            }
            need(!hasChild(u, s), "该家长已在本班");
            u.putIfAbsent("parentId", st.nextId());
            u.a("children").add(Json.obj("student", s.l("id"), "callName", r.s("callname"), "relation", 0));
            contactsChanged(st, relay, r.me(), st.classAccounts(c.s("id")));
            return null;
        });
        srv.route("/api/NimServer/UnreadNotify", r -> texts(st, relay, r, true));
        srv.route("/api/NimServer/NormalNotify", r -> texts(st, relay, r, true));
        srv.route("/api/NimServer/NonactivatedNotify", r -> texts(st, relay, r, false));
        srv.route("/api/NimServer/PushNotify", r -> {
            List<String> classes = r.list("class_id");
            st.subscriptions.add(Json.obj("user", r.me(), "schools", r.list("school_id"), "classes", classes, "pushType", r.s("pushType")));
            if (r.user.l("loginCount") == 0) {
                r.user.put("loginCount", 1L);
                List<String> to = new ArrayList<>();
                for (String c : classes) for (String acc : st.classAccounts(c)) if (!to.contains(acc) && !acc.equals(r.me())) to.add(acc);
                for (String acc : to) relay.pushNotify(r.me(), acc, Json.write(Json.obj("type", "active", "userId", r.me())));
            }
            return classes;
        });
        srv.route("/api/NimServer/CallTime", r -> {
            Obj u = st.userByMobile(r.s("caller"));
            return remaining(st, u == null ? r.user : u);
        });
        srv.route("/api/EcpliveServer/EcpliveCall", r -> {
            long left = remaining(st, r.user);
            need(left > 0, "通话时长已用完");
            need(!r.s("to").isEmpty(), "请输入被叫号码");
            st.calls.add(Json.obj("from", r.me(), "fromMobile", r.s("from"), "to", r.s("to"), "time", System.currentTimeMillis(),
                    "duration", Json.num(r.s("duration"))));
            return Json.obj("maxDur", left);
        });
        srv.route("/api/NimServer/SendBatchAttachMsg", r -> {
            List<String> to = r.list("toAccids");
            String attach = r.s("attach");
            need(!to.isEmpty(), "没有接收人");
            need(!attach.isEmpty(), "消息内容为空");
            Obj a = Json.parseObj(attach);
            List<String> unregister = new ArrayList<>();
            for (String acc : to) {
                Obj u = st.user(acc);
                if (u == null || u.l("loginCount") == 0) unregister.add(acc);
                if (u != null) relay.pushNotify(r.me(), acc, attach);
            }
            for (Obj rec : r.json.os("toReces"))
                if (rec.i("numType") >= 0 && !rec.s("toPhone").isEmpty())   // smsattach: the text meant for a text message
                    sms(st, rec.s("toPhone"), r.s("smsattach").isEmpty() ? r.s("pushcontent") : r.s("smsattach"));
            String msgId = a.s("msgId").isEmpty() ? Json.parseObj(r.s("payload")).s("msgId") : a.s("msgId");
            if (msgId.isEmpty()) msgId = r.me() + "_" + st.nextId();
            st.messages.add(Json.obj("msgId", msgId, "type", a.s("type"), "from", r.me(), "to", to, "attach", attach,
                    "content", a.s("content").isEmpty() ? r.s("pushcontent") : a.s("content"), "school", r.s("school_Id"),
                    "time", System.currentTimeMillis(), "reads", new Obj(), "ticks", new Obj(), "comments", new ArrayList<>(), "favs", new ArrayList<>()));
            return Json.obj("msgId", msgId, "unregister", unregister);
        });

        // ---- Third-party apps, services, tracking
        srv.route("/api/Third/MsgAppList", r -> {
            List<Obj> out = new ArrayList<>();
            for (List<Object> a : appsFor(st, r.user))
                out.add(Json.obj("appId", a.get(0), "appName", a.get(1), "appTitle", a.get(1), "imgIcon", "", "indexUrl", ""));
            return out;
        });
        srv.route("/api/Third/InteractionListNew", r -> {
            List<Obj> out = new ArrayList<>();
            int order = 0;
            for (List<Object> a : appsFor(st, r.user)) {
                String role = Json.str(a.get(2));
                out.add(Json.obj("schoolId", st.school.s("id"), "schoolName", st.school.s("name"), "appId", a.get(0), "imgIcon", "",
                        "appName", a.get(1), "url", "http://" + r.host + "/app/" + a.get(0) + "?user=" + r.me(), "orderId", ++order,
                        "typeId", role, "typeName", role.equals("t") ? "教学管理" : role.equals("p") ? "家校互动" : "校园服务", "state", 1));
            }
            return out;
        });
        srv.route("/api/Third/ServiceList", r -> {
            List<Obj> out = new ArrayList<>();
            for (Obj s : st.services) out.add(new Obj().with("serviceId", s.l("serviceId"), "serviceName", s.s("serviceName"),
                    "indexUrl", s.s("indexUrl").startsWith("/") ? "http://" + r.host + s.s("indexUrl") : s.s("indexUrl"), "imgIcon", s.s("imgIcon"), "inTime", st.version.s("inTime")));
            return out;
        });
        srv.route("/api/Third/UserAction", r -> {
            st.actions.add(Json.obj("user", r.me(), "code", r.s("ActionCode"), "time", System.currentTimeMillis()));
            int n = 0;
            for (Obj a : st.actions) if (a.s("user").equals(r.me()) && a.s("code").equals(r.s("ActionCode"))) n++;
            return n;
        });

        // ---- Course (timetables: one string per weekday, subjects by period)
        srv.route("/api/Course/StudentCourse", r -> {
            List<Obj> out = new ArrayList<>();
            for (String id : r.list("classId")) {
                Obj c = st.cls(id);
                if (c != null) out.add(Json.obj("classId", c.l("id"), "studentCourseItem", lessons(c, null)));
            }
            return out;
        });
        srv.route("/api/Course/TeahcerCourse", r -> {
            List<Obj> out = new ArrayList<>();
            for (Object e : r.user.a("teach")) {
                Obj c = st.cls(((List<?>) e).get(0));
                for (Obj l : lessons(c, st.subjectName(((List<?>) e).get(1)))) out.add(l.with("className", c.s("name")));
            }
            return out;
        });
    }

    private static Obj identity(Store st, Obj u, String type, String name, String customerId, String confirmed) {
        return Json.obj("user_id", u.s("id"), "school_id", st.school.s("id"), "school_name", st.school.s("name"), "usertype", type,
                "name", name, "customerId", customerId, "isconfirm", confirmed);
    }

    private static void sendCode(Store st, String mobile, Random rnd) {
        String code = String.format("%06d", rnd.nextInt(1000000));
        st.captchas.put(mobile, code);
        sms(st, mobile, "【学事通】您的验证码是" + code);
    }

    /**
     * Only appends the text to the store and prints it to standard output, so no text message
     * reaches the phone and a captcha can be read from the log.
     */
    static void sms(Store st, String mobile, String text) {
        st.sms.add(Json.obj("mobile", mobile, "content", text, "time", System.currentTimeMillis()));
        System.out.println("[sms] " + mobile + ": " + text);
    }

    private static boolean hasChild(Obj u, Obj student) {
        for (Obj ch : u.os("children")) if (ch.s("student").equals(student.s("id"))) return true;
        return false;
    }

    private static Obj childLink(Store st, Obj u, String studentId) {
        for (Object o : u.a("children")) if (((Obj) o).s("student").equals(studentId)) return (Obj) o;
        throw new SchoolServer.Fail("该学生不是您的孩子");
    }

    private static String xmlAttr(String xml, String key) {
        int i = xml.indexOf(key + "=\"");
        if (i < 0) return "";
        String v = xml.substring(i + key.length() + 2, xml.indexOf('"', i + key.length() + 2));
        return v.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").trim();
    }

    private static Obj group(Store st, String id, int isClass, String name, int numType) {
        return Json.obj("group_id", id, "school_id", st.school.s("id"), "isClass", isClass, "group_name", name,
                "school_name", st.school.s("name"), "numtype", numType);
    }

    private static Obj teacherRow(Store st, Obj u) {
        return Json.obj("user_id", u.s("id"), "name", u.s("name"), "teacher_id", u.s("teacherId"), "face", u.s("image"),
                "virtual_num", "0", "teacher_mobile", u.s("mobile"), "school_id", st.school.s("id"), "school_name", st.school.s("name"),
                "teacherExt", "[]", "roleName", u.s("roleName"), "loginCount", u.i("loginCount"), "orderId", u.i("orderId"));
    }

    /** Tells every account of a class (but the caller) to fetch its contacts again. */
    private static void contactsChanged(Store st, Relay relay, String me, List<String> accounts) {
        List<String> all = new ArrayList<>(accounts);
        for (String a : all) if (!a.equals(me)) relay.pushNotify(me, a, Json.write(Json.obj("type", "contacts")));
    }

    /** Texts to teachers (tId = teacher ids) and parents (pId or a blank key = parent ids); active accounts also get a system notice. */
    private static Object texts(Store st, Relay relay, Req r, boolean notice) {
        List<String> tIds = r.list("tId"), pIds = new ArrayList<>(r.list("pId"));
        pIds.addAll(r.list(""));
        List<String> done = new ArrayList<>();
        for (Obj u : st.users) {
            boolean hit = (!u.s("teacherId").isEmpty() && tIds.contains(u.s("teacherId"))) || (!u.s("parentId").isEmpty() && pIds.contains(u.s("parentId")));
            if (!hit || done.contains(u.s("id"))) continue;
            done.add(u.s("id"));
            if (!r.s("smsContent").isEmpty()) sms(st, u.s("mobile"), r.s("smsContent"));
            if (notice && u.l("loginCount") > 0 && !r.s("smsContent").isEmpty())
                relay.pushNotify(r.me(), u.s("id"), Json.write(Json.obj("type", "system", "content", r.s("smsContent"))));
        }
        return done.size();
    }

    private static long remaining(Store st, Obj u) {
        long used = 0;
        for (Obj c : st.calls) if (c.s("from").equals(u.s("id"))) used += c.l("duration");
        return Math.max(0, st.school.l("callSeconds") - used);
    }

    private static List<List<Object>> appsFor(Store st, Obj u) {
        List<List<Object>> out = new ArrayList<>();
        for (List<Object> a : st.apps) {
            String role = Json.str(a.get(2));
            if (role.equals("*") || (role.equals("t") && st.isTeacher(u)) || (role.equals("p") && st.isParent(u))) out.add(a);
        }
        return out;
    }

    /** Lessons of a class timetable, optionally only one subject: {weekDays, sheetOrder, courseName}. */
    private static List<Obj> lessons(Obj c, String subject) {
        List<Obj> out = new ArrayList<>();
        List<String> days = c.ss("timetable");
        for (int d = 0; d < days.size(); d++) {
            String[] names = days.get(d).split(",");
            for (int p = 0; p < names.length; p++)
                if (subject == null || subject.equals(names[p])) out.add(Json.obj("weekDays", d + 1, "sheetOrder", p + 1, "courseName", names[p]));
        }
        return out;
    }
}
