// Stand-in for the school backend: the in-memory school, seeded from school.json, and everything the app writes.
package server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.Json.Obj;

public class Store {
    public final Obj school;
    public final List<Obj> subjects, classes, groups, users, students, examineModels, services;
    public final List<List<Object>> apps = new ArrayList<>();
    public final Obj version;

    // what the app writes
    public final Map<String, Obj> tokens = new HashMap<>();          // access token -> {user, expires}
    public final Map<String, String> refreshTokens = new HashMap<>(); // refresh token -> user id
    public final Map<String, Obj> files = new LinkedHashMap<>();     // stored uploads by id
    public final Map<String, byte[]> blobs = new HashMap<>();        // bytes of each stored upload
    public final List<Obj> cloud = new ArrayList<>();                 // cloud-disk files and folders
    public final Map<String, String> captchas = new HashMap<>();      // mobile -> last code sent
    public final List<Obj> sms = new ArrayList<>();                   // text messages "sent"
    public final List<Obj> examines = new ArrayList<>(), leaves = new ArrayList<>(), scores = new ArrayList<>();
    public final List<Obj> homework = new ArrayList<>(), caipu = new ArrayList<>(), messages = new ArrayList<>();
    public final List<Obj> customGroups = new ArrayList<>(), calls = new ArrayList<>(), scanLogins = new ArrayList<>();
    public final List<Obj> actions = new ArrayList<>(), subscriptions = new ArrayList<>();
    private long ids = 1000;

    @SuppressWarnings("unchecked")
    public Store(String seedPath) throws java.io.IOException {
        Obj seed = Json.parseObj(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        school = seed.o("school");
        subjects = seed.os("subjects");
        classes = seed.os("classes");
        groups = seed.os("groups");
        users = seed.os("users");
        students = seed.os("students");
        examineModels = seed.os("examineModels");
        services = seed.os("services");
        version = seed.o("version");
        for (Object a : seed.a("apps")) apps.add((List<Object>) a);
        for (Obj u : users) {
            u.putIfAbsent("teach", new ArrayList<>());
            u.putIfAbsent("children", new ArrayList<>());
        }
    }

    public synchronized long nextId() { return ++ids; }

    public static String iso(long ms) { return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(ms)); }

    public static Obj find(List<Obj> list, String key, Object value) {
        for (Obj o : list) if (o.s(key).equals(Json.str(value))) return o;
        return null;
    }

    public Obj user(String id) { return find(users, "id", id); }
    public Obj userByMobile(String m) { return find(users, "mobile", m); }
    public Obj student(Object id) { return find(students, "id", id); }
    public Obj cls(Object id) { return find(classes, "id", id); }
    public String subjectName(Object id) { Obj s = find(subjects, "id", id); return s == null ? "" : s.s("name"); }
    public String name(String userId) { Obj u = user(userId); return u == null ? "" : u.s("name"); }

    public boolean isTeacher(Obj u) { return !u.s("teacherId").isEmpty(); }
    public boolean isHead(Obj u, Object classId) { Obj c = cls(classId); return c != null && c.ss("head").contains(u.s("id")); }
    public boolean isParent(Obj u) { return !u.a("children").isEmpty(); }

    /** Class ids the user teaches or heads, in seed order. */
    public List<String> teachClassIds(Obj u) {
        List<String> r = new ArrayList<>();
        for (Obj c : classes) {
            boolean t = isHead(u, c.s("id"));
            for (Object e : u.a("teach")) t |= Json.str(((List<?>) e).get(0)).equals(c.s("id"));
            if (t) r.add(c.s("id"));
        }
        return r;
    }

    /** Class ids of the user's children. */
    public List<String> childClassIds(Obj u) {
        List<String> r = new ArrayList<>();
        for (Obj ch : u.os("children")) {
            Obj st = student(ch.s("student"));
            if (st != null && !r.contains(st.s("classId"))) r.add(st.s("classId"));
        }
        return r;
    }

    public List<Obj> teachersOf(Object classId) {
        List<Obj> r = new ArrayList<>();
        for (Obj u : users) if (teachClassIds(u).contains(Json.str(classId))) r.add(u);
        return r;
    }

    /** Pairs of parent user and child link ({student, callName, relation}) for one class. */
    public List<Obj[]> parentsOf(Object classId) {
        List<Obj[]> r = new ArrayList<>();
        for (Obj u : users)
            for (Obj ch : u.os("children")) {
                Obj st = student(ch.s("student"));
                if (st != null && st.s("classId").equals(Json.str(classId))) r.add(new Obj[]{u, ch, st});
            }
        return r;
    }

    public List<Obj> studentsOf(Object classId) {
        List<Obj> r = new ArrayList<>();
        for (Obj s : students) if (s.s("classId").equals(Json.str(classId))) r.add(s);
        return r;
    }

    /** Every account that belongs to a class: its teachers and the parents of its students. */
    public List<String> classAccounts(Object classId) {
        List<String> r = new ArrayList<>();
        for (Obj t : teachersOf(classId)) r.add(t.s("id"));
        for (Obj[] p : parentsOf(classId)) if (!r.contains(p[0].s("id"))) r.add(p[0].s("id"));
        return r;
    }

    public List<Obj> teachEntries(Obj u) {
        List<Obj> r = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Object e : u.a("teach")) {
            List<?> t = (List<?>) e;
            r.add(teachEntry(u, cls(t.get(0)), Json.str(t.get(1))));
            seen.add(Json.str(t.get(0)));
        }
        for (Obj c : classes) if (isHead(u, c.s("id")) && !seen.contains(c.s("id"))) r.add(teachEntry(u, c, "0"));
        return r;
    }

    private Obj teachEntry(Obj u, Obj c, String subjectId) {
        return Json.obj("classId", c.l("id"), "className", c.s("name"), "numType", c.i("numType"),
                "schoolId", school.l("id"), "schoolName", school.s("name"), "subjectId", Json.num(subjectId),
                "subjectName", subjectName(subjectId), "sysSubjectId", Json.num(subjectId), "teacherId", u.s("teacherId"),
                "userType", isHead(u, c.s("id")) ? 0 : 1);
    }

    public List<Obj> studentEntries(Obj u) {
        List<Obj> r = new ArrayList<>();
        for (Obj ch : u.os("children")) {
            Obj st = student(ch.s("student"));
            if (st == null) continue;
            Obj c = cls(st.s("classId"));
            r.add(Json.obj("classId", c.l("id"), "className", c.s("name"), "birthday", st.s("birthday"),
                    "callName", ch.s("callName"), "numType", c.i("numType"), "student_num", st.s("num"),
                    "parentId", u.l("parentId"), "photo", st.s("face"), "relation", ch.i("relation"),
                    "schoolId", school.l("id"), "schoolName", school.s("name"), "studentId", st.l("id"),
                    "studentName", st.s("name")));
        }
        return r;
    }

    public Obj currentInfo(Obj u) {
        return Json.obj("id", u.s("id"), "name", u.s("name"), "mobile", u.s("mobile"), "birthday", u.s("birthday"),
                "sex", u.i("sex"), "image", u.s("image"), "loginCount", "" + u.l("loginCount"), "otherName", u.s("otherName"),
                "nickName", u.s("nickName"), "address", u.s("address"), "homePhone", u.s("homePhone"),
                "nameFlag", true, "mobileFlag", true, "otherNameFlag", false, "homePhoneFlag", false,
                "studentClass", studentEntries(u), "teachClass", teachEntries(u));
    }

    /** Stores uploaded bytes and gives the file record (CloudFile fields, fileSize in KB). */
    public Obj saveFile(String name, byte[] data, String owner, String host) {
        String id = Long.toHexString(nextId()) + Long.toHexString(System.nanoTime() & 0xffffff);
        int dot = name.lastIndexOf('.');
        Obj f = Json.obj("guid", id, "fileName", name, "fileSize", data.length / 1024.0,
                "fileType", fileType(dot < 0 ? "" : name.substring(dot + 1).toLowerCase()), "fileUrl", "http://" + host + "/files/" + id,
                "createTime", iso(System.currentTimeMillis()), "ownnerID", owner, "ownnerType", "1", "ownnerClass", "", "folderID", "0");
        files.put(id, f);
        blobs.put(id, data);
        return f;
    }

    /** The app's cloud-file type code (its FileHelper.getTypeIconRes): 1 word, 2 excel, 3 ppt, 4 pdf, 5 picture, 6 rar, 7 zip, 8 txt, 0 other. */
    static String fileType(String ext) {
        String[] kinds = {"", "doc docx", "xls xlsx", "ppt pptx", "pdf", "jpg jpeg png gif bmp", "rar", "zip", "txt"};
        for (int i = 1; i < kinds.length; i++) if (!ext.isEmpty() && (" " + kinds[i] + " ").contains(" " + ext + " ")) return "" + i;
        return "0";
    }

    /** A stored file or cloud-disk entry by guid (a cloud copy shares the bytes of its source). */
    public Obj fileByGuid(String guid) {
        Obj f = files.get(guid);
        return f != null ? f : find(cloud, "guid", guid);
    }

    public byte[] bytes(Obj file) { return file == null ? null : blobs.get(file.containsKey("blob") ? file.s("blob") : file.s("guid")); }
}
