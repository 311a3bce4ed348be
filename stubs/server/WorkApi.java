// Stand-in for the school backend: uploads, cloud disk, approvals, leave requests, scores, homework, menus and messages.
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import server.Json.Obj;
import server.SchoolServer.Fail;
import server.SchoolServer.Req;

import static server.SchoolServer.need;
import static server.SchoolServer.page;

final class WorkApi {
    private WorkApi() { }

    static final String NO_MENU = "目前暂无菜谱";

    static void register(SchoolServer srv) {
        Store st = srv.store;

        // ---- Upload, download and cloud disk
        srv.route("/api/Resource/UploadFile", r -> {
            need(!r.parts.isEmpty(), "没有上传文件");
            List<String> urls = new ArrayList<>();
            for (int i = 0; i < r.parts.size(); i++)
                urls.add(st.saveFile(r.parts.get(i).s("filename"), r.partBytes.get(i), r.me(), r.host).s("fileUrl"));
            return urls;
        });
        srv.route("/api/YunPan/FileMoveTo", r -> {
            List<String> guids = r.list("fileGuid");
            need(!guids.isEmpty(), "请选择文件");
            List<Obj> out = new ArrayList<>();
            for (String g : guids) {
                Obj src = st.fileByGuid(g);
                need(src != null, "文件不存在");
                Obj f = src;
                if (!(r.b("isMove") && st.cloud.contains(src) && src.s("ownnerID").equals(r.me()))) {
                    f = new Obj();
                    f.putAll(src);
                    f.put("blob", src.containsKey("blob") ? src.s("blob") : src.s("guid"));
                    f.put("guid", Long.toHexString(st.nextId()) + "c");
                    st.cloud.add(f);
                }
                f.with("ownnerID", r.s("ownnerID").isEmpty() ? r.me() : r.s("ownnerID"), "ownnerType", r.s("ownnerType"),
                        "folderID", r.s("folderID").isEmpty() ? "0" : r.s("folderID"), "createTime", Store.iso(System.currentTimeMillis()));
                out.add(f);
            }
            return out;
        });
        srv.route("/api/YunPan/GetMyYunPan", r -> disk(st, r.me(), null));
        srv.route("/api/YunPan/GetMyPanDir", r -> disk(st, r.me(), r.s("folderID").isEmpty() ? r.s("id") : r.s("folderID")));
        srv.route("/api/YunPan/PostFileTo", r -> {
            need(!r.s("folderName").trim().isEmpty(), "请输入文件夹名称");
            Obj f = Json.obj("id", "" + st.nextId(), "pid", r.s("pid").isEmpty() ? "0" : r.s("pid"), "folderName", r.s("folderName").trim(),
                    "ownnerID", r.me(), "ownnerType", "1", "ownnerClass", "", "createTime", Store.iso(System.currentTimeMillis()),
                    "folderType", 0, "rootFolderType", 0);
            st.cloud.add(f);
            return f;
        });
        srv.route("/api/YunPan/DeleteFile", r -> {
            String id = r.s("guid").isEmpty() ? r.s("id") : r.s("guid");
            int before = st.cloud.size();
            removeEntry(st, r.me(), id);
            need(st.cloud.size() < before, "文件不存在");
            return before - st.cloud.size();
        });

        // ---- Examine (OA approvals): state 1 open, 2 agreed, 3 withdrawn, 4 rejected, 5 handed over
        srv.route("/api/Examine/GetListExamineModel", r -> {
            List<Obj> out = new ArrayList<>();
            for (Obj m : st.examineModels)
                if (m.s("modeType").equals(r.s("ModeType").isEmpty() ? "0" : r.s("ModeType")))
                    out.add(Json.obj("schoolId", st.school.s("id"), "schoolName", st.school.s("name"), "id", m.l("id"), "title", m.s("title"),
                            "icoUrl", m.s("icoUrl"), "ckUserId", m.s("ckUserId"), "controls", m.o("controls")));
            return out;
        });
        srv.route("/api/Examine/AddExamine", r -> {
            Obj m = Store.find(st.examineModels, "id", r.json.s("modelId"));
            need(m != null, "审批模板不存在");
            String to = r.json.s("toUserId");
            need(st.user(to) != null, "请选择审批人");
            need(!to.equals(r.me()), "不能提交给自己审批");
            long id = st.nextId(), now = System.currentTimeMillis();
            Obj e = Json.obj("id", id, "examNo", new SimpleDateFormat("yyyyMMdd").format(new Date(now)) + id, "modelId", m.l("id"),
                    "fromUserId", r.me(), "toUserId", to, "modelData", "", "controls", r.json.o("controls"), "state", 1,
                    "inTime", Store.iso(now), "title", m.s("title"), "schoolId", st.school.s("id"), "schoolName", st.school.s("name"),
                    "czUserId", "", "ckUserId", m.s("ckUserId"), "steps", new ArrayList<>(), "carbons", new ArrayList<>(),
                    "files", r.json.ss("attachFiles"));
            step(st, e, "steps", to, 1);
            for (String c : r.json.o("chaoSong").ss("toUserIds")) step(st, e, "carbons", c, 0);
            st.examines.add(0, e);
            return id;
        });
        srv.route("/api/Examine/GetFromMeExamineList", r -> {
            List<Obj> out = new ArrayList<>();
            for (Obj e : st.examines) if (e.s("fromUserId").equals(r.me())) out.add(examine(st, e));
            return page(out, r.i("pageIndex", 1), r.i("pageSize", 0));
        });
        srv.route("/api/Examine/GetToMeExamineList", r -> {
            List<Obj> out = new ArrayList<>();
            boolean pending = r.i("hadShenpi", 1) == 1;
            for (Obj e : st.examines) {
                boolean acted = false;
                for (Obj s : e.os("steps")) acted |= s.s("userId").equals(r.me()) && s.i("state") != 1;
                if (pending ? e.s("toUserId").equals(r.me()) && open(e) : acted) out.add(examine(st, e));
            }
            return page(out, r.i("pageIndex", 1), r.i("pageSize", 0));
        });
        srv.route("/api/Examine/GetExamine", r -> examine(st, examineFor(st, r, r.s("examId"))));
        srv.route("/api/Examine/PostExamineDetail", r -> {
            Obj e = examineFor(st, r, r.s("examID"));
            int state = r.i("state", 0);
            need(state == 2 || state == 4, "审批状态不正确");
            close(holderStep(e, r.me()), state, r.s("notes"));
            e.with("state", state, "czUserId", r.me());
            if (state == 2) for (Obj c : e.os("carbons")) if (c.i("state") == 0) c.put("state", 1);
            return null;
        });
        srv.route("/api/Examine/ChangeExamineDetail", r -> {
            Obj e = examineFor(st, r, r.s("examID"));
            String to = r.s("userId");
            need(st.user(to) != null, "请选择转交人");
            need(!to.equals(r.me()), "不能将审批转交给自己");
            close(holderStep(e, r.me()), 5, r.s("notes"));
            step(st, e, "steps", to, 1);
            e.with("toUserId", to, "state", 5, "czUserId", r.me());
            return null;
        });
        srv.route("/api/Examine/RemoveExamine", r -> {
            Obj e = examineFor(st, r, r.s("examId"));
            need(e.s("fromUserId").equals(r.me()), "只能撤回自己发起的审批");
            need(open(e), "审批已结束，不能撤回");
            e.put("state", 3);
            for (Obj s : e.os("steps")) if (s.i("state") == 1) close(s, 3, "撤回");
            for (Obj c : e.os("carbons")) if (c.i("state") <= 1) c.put("state", 3);
            return null;
        });
        srv.route("/api/Examine/PostExamineChaoSong", r -> {
            Obj c = myCarbon(examineFor(st, r, r.s("examID")), r.me());
            close(c, r.i("state", 2), r.s("notes"));
            return null;
        });
        srv.route("/api/Examine/ChangeExamineChaoSong", r -> {
            Obj e = examineFor(st, r, r.s("examID"));
            List<String> to = r.list("toUserIds");
            if (!r.s("userId").isEmpty()) to.add(r.s("userId"));
            to.remove(r.me());
            need(!to.isEmpty(), "请选择转交人");
            close(myCarbon(e, r.me()), 6, r.s("notes"));
            for (String u : to) step(st, e, "carbons", u, 1);
            return null;
        });
        srv.route("/api/Examine/RemoveChaoSong", r -> {
            Obj e = examineFor(st, r, r.s("examId"));
            int n = 0;
            for (Obj c : e.os("carbons"))
                if (c.i("state") <= 1 && (e.s("fromUserId").equals(r.me()) || c.s("userId").equals(r.me()))) { close(c, 3, "撤销"); n++; }
            need(n > 0, "没有可撤销的抄送");
            return n;
        });
        srv.route("/api/Examine/AddChaoSong", r -> {
            Obj e = examineFor(st, r, r.s("examId"));
            need(e.s("fromUserId").equals(r.me()), "只有发起人可以补发抄送");
            List<String> to = r.list("toUserIds");
            if (!r.s("toUserId").isEmpty()) to.add(r.s("toUserId"));
            need(!to.isEmpty(), "请选择抄送人");
            for (String u : to) step(st, e, "carbons", u, e.i("state") == 2 ? 1 : 0);
            return to.size();
        });
        srv.route("/api/Examine/GetChaoSongToMeList", r -> {
            List<Obj> out = new ArrayList<>();
            boolean inProgress = r.i("chaoSongState", 1) == 1;
            for (Obj e : st.examines)
                for (Obj c : e.os("carbons"))
                    if (c.s("userId").equals(r.me()) && (inProgress ? c.i("state") == 1 : c.i("state") > 1)) { out.add(examine(st, e)); break; }
            return page(out, r.i("pageIndex", 1), r.i("pageSize", 0));
        });
        srv.route("/api/Examine/GetFileList", r -> {
            Calendar since = Calendar.getInstance();
            since.add(Calendar.MONTH, -Math.max(1, r.i("month", 3)));
            List<Obj> out = new ArrayList<>();
            for (Obj m : st.examineModels) {
                List<Obj> files = new ArrayList<>();
                for (Obj e : st.examines)
                    if (e.s("modelId").equals(m.s("id")) && involved(e, r.me()) && e.s("inTime").compareTo(Store.iso(since.getTimeInMillis())) >= 0)
                        files.addAll(attachments(st, e));
                if (!files.isEmpty()) out.add(Json.obj("schoolId", st.school.s("id"), "id", m.l("id"), "title", m.s("title"), "fileList", files));
            }
            return out;
        });

        // ---- Leave requests: state 1 open, 2 agreed, 3 withdrawn, 4 rejected, 5 handed over (the step says 6)
        srv.route("/api/LeaveExamine/CreateExamine", r -> {
            Obj s = st.student(r.s("studentId")), to = st.user(r.s("toUserId"));
            need(s != null, "请选择学生");
            need(to != null && st.isTeacher(to), "请选择审批人");
            need(!r.s("leaveReason").trim().isEmpty(), "请输入离校原因");
            long id = st.nextId(), now = System.currentTimeMillis();
            Obj l = Json.obj("examId", id, "examNo", new SimpleDateFormat("yyyyMMdd").format(new Date(now)) + id, "studentId", s.l("id"),
                    "class_id", s.s("classId"), "applySource", r.i("applySource", 3), "fromUserId", r.me(), "toUserId", to.s("id"),
                    "leaveTime", r.s("leaveTime"), "leaveReason", r.s("leaveReason"), "attachImg", r.s("attachImg"), "state", 1,
                    "inTime", Store.iso(now), "steps", new ArrayList<>());
            l.a("steps").add(Json.obj("userId", to.s("id"), "notes", "", "state", 1, "postTime", ""));
            st.leaves.add(0, l);
            return "" + id;
        });
        srv.route("/api/LeaveExamine/ViewExamineList", r -> {
            int type = r.i("ListType", 0);
            List<Obj> out = new ArrayList<>();
            for (Obj l : st.leaves) {
                boolean pending = false, acted = false;
                for (Obj s : l.os("steps")) {
                    pending |= s.s("userId").equals(r.me()) && s.i("state") == 1;
                    acted |= s.s("userId").equals(r.me()) && s.i("state") != 1;
                }
                if (type == 0 ? pending : type == 1 ? acted : l.s("fromUserId").equals(r.me())) {
                    Obj s = st.student(l.s("studentId"));
                    out.add(Json.obj("examId", l.l("examId"), "leaveReason", l.s("leaveReason"), "leaveTime", l.s("leaveTime"),
                            "name", s.s("name"), "photo", s.s("face"), "state", l.i("state")));
                }
            }
            return page(out, r.i("pIndex", 1), 10);
        });
        srv.route("/api/LeaveExamine/ViewExamine", r -> {
            Obj l = leaveFor(st, r, r.s("ExamId"));
            Obj s = st.student(l.s("studentId"));
            List<Obj> steps = new ArrayList<>();
            for (Obj p : l.os("steps")) {
                Obj v = new Obj();
                v.putAll(p);
                steps.add(v.with("name", st.name(p.s("userId"))));
            }
            Obj v = new Obj();
            v.putAll(l);
            v.remove("steps");
            return v.with("name", s.s("name"), "photo", s.s("face"), "viewExamineDetail", steps);
        });
        srv.route("/api/LeaveExamine/UpdateExamine", r -> {
            Obj l = leaveFor(st, r, r.s("examId"));
            int state = r.i("state", 0);
            need(l.i("state") == 1 || l.i("state") == 5, "该请假已处理");
            Obj open = null;
            for (Obj s : l.os("steps")) if (s.i("state") == 1) open = s;
            if (state == 3) {
                need(l.s("fromUserId").equals(r.me()), "只能撤回自己的请假");
                if (open != null) close(open, 3, r.s("notes"));
                l.put("state", 3);
                return null;
            }
            need(open != null && open.s("userId").equals(r.me()), "您不是当前审批人");
            need(state == 2 || state == 4 || state == 6, "审批状态不正确");
            close(open, state, r.s("notes"));
            if (!r.s("postTime").isEmpty()) open.put("postTime", r.s("postTime"));
            if (state == 6) {
                need(st.user(r.s("userId")) != null && !r.s("userId").equals(r.me()), "请选择转交人");
                l.a("steps").add(Json.obj("userId", r.s("userId"), "notes", "", "state", 1, "postTime", ""));
                l.with("state", 5, "toUserId", r.s("userId"));
            } else l.put("state", state);
            return null;
        });

        // ---- Pickers: the school's teachers as approvers; class members for the leave screens (teachers {id = user id}, students {customerId = student id})
        srv.route("/api/School/MasterTeacher", r -> {
            List<Obj> out = new ArrayList<>();
            for (Obj u : st.users)
                if (st.isTeacher(u)) out.add(Json.obj("user_id", u.s("id"), "name", u.s("name"), "face", u.s("image"), "roleName", u.s("roleName")));
            out.sort((a, b) -> Long.compare(st.user(a.s("user_id")).l("orderId"), st.user(b.s("user_id")).l("orderId")));
            return out;
        });
        srv.route("/api/School/ClassRoomMembers", r -> {
            String c = r.s("classId");
            need(st.cls(c) != null, "班级不存在");
            need(st.teachClassIds(r.user).contains(c) || st.childClassIds(r.user).contains(c), "您不是该班成员");
            List<Obj> out = new ArrayList<>();
            if (r.b("showTeacher"))
                for (Obj u : st.teachersOf(c)) out.add(Json.obj("id", u.s("id"), "customerId", u.s("teacherId"), "name", u.s("name"), "headImage", u.s("image")));
            if (r.b("showStudent"))
                for (Obj s : st.studentsOf(c)) out.add(Json.obj("id", s.s("id"), "customerId", s.s("id"), "name", s.s("name"), "headImage", s.s("face"), "photo", s.s("face")));
            if (r.b("showParent"))
                for (Obj[] p : st.parentsOf(c)) out.add(Json.obj("id", p[0].s("id"), "customerId", p[0].s("parentId"), "name", p[2].s("name") + p[1].s("callName"), "headImage", p[0].s("image"), "photo", p[2].s("face")));
            return out;
        });

        // ---- Scores
        srv.route("/api/Score/StudentList", r -> {
            need(st.teachClassIds(r.user).contains(r.s("classId")), "您不是该班的老师");
            List<Obj> out = new ArrayList<>();
            for (Obj s : st.studentsOf(r.s("classId"))) {
                String parent = "";
                for (Obj[] p : st.parentsOf(r.s("classId"))) if (p[2] == s && parent.isEmpty()) parent = p[0].s("id");
                out.add(Json.obj("id", s.l("id"), "userId", parent, "name", s.s("name"), "studentNumber", s.s("num")));
            }
            return out;
        });
        srv.route("/api/Score/SaveStudentScoreBySingle", r -> {
            Obj j = r.json;
            Obj c = st.cls(j.s("classId"));
            need(c != null && st.teachClassIds(r.user).contains(c.s("id")), "您不是该班的老师");
            need(!j.os("studentScores").isEmpty(), "没有学生成绩");
            String date = j.get("scoreDate") instanceof Number ? Store.iso(j.l("scoreDate")) : j.s("scoreDate");
            Obj sheet = null;
            for (Obj s : st.scores)
                if (s.s("classId").equals(c.s("id")) && s.s("subjectId").equals(j.s("subjectId")) && s.s("scoreTypeName").equals(j.s("scoreTypeName"))
                        && s.s("scoreDate").equals(date)) sheet = s;
            if (sheet == null) {
                sheet = Json.obj("id", st.nextId(), "times", 0);
                st.scores.add(0, sheet);
            }
            sheet.with("times", sheet.l("times") + 1, "teacherUser", r.me(), "classId", c.s("id"), "subjectId", j.s("subjectId"),
                    "scoreTypeName", j.s("scoreTypeName"), "scoreDate", date, "term", j.s("term").isEmpty() ? st.school.s("term") : j.s("term"),
                    "year", j.s("year").isEmpty() ? st.school.s("year") : j.s("year"), "fullScore", j.l("fullScore"),
                    "scoreDetail", j.a("scoreDetail"), "studentScores", j.os("studentScores"));
            return Json.obj("id", sheet.l("id"), "times", sheet.l("times"));
        });
        srv.route("/api/Score/HistoryScores", r -> {
            List<Obj> out = new ArrayList<>();
            for (Obj s : st.scores)
                if (s.s("teacherUser").equals(r.me()))
                    out.add(Json.obj("className", st.cls(s.s("classId")).s("name"), "subjectName", st.subjectName(s.s("subjectId")),
                            "scoreTypeName", s.s("scoreTypeName"), "scoreDate", s.s("scoreDate"), "scoreId", s.l("id"),
                            "classId", s.s("classId"), "subjectId", s.s("subjectId")));
            return Json.obj("scores", page(out, r.i("pageIndex", 1), r.i("pageSize", 0)));
        });
        srv.route("/api/Score/ScoreDetail", r -> {
            Obj sheet = Store.find(st.scores, "id", r.s("scoreId"));
            need(sheet != null, "成绩单不存在");
            List<Obj> out = new ArrayList<>();
            for (Obj e : sheet.os("studentScores")) {
                Obj s = st.student(e.s("id"));
                out.add(Json.obj("studentNumber", s == null ? "" : s.s("num"), "score", e.l("score"), "flag", e.i("flag"),
                        "studentName", s == null ? "" : s.s("name"), "studentId", e.l("id")));
            }
            return Json.obj("scores", out);
        });
        srv.route("/api/Score/DeleteScore", r -> {
            Obj sheet = Store.find(st.scores, "id", r.s("scoreId"));
            need(sheet != null && sheet.s("teacherUser").equals(r.me()), "成绩单不存在");
            st.scores.remove(sheet);
            return null;
        });
        srv.route("/api/Score/StudentSubjectScore", r -> {
            Obj sheet = Store.find(st.scores, "id", r.s("score_id")), s = st.student(r.s("student_id"));
            need(sheet != null && s != null, "成绩单不存在");
            need(st.childClassIds(r.user).contains(s.s("classId")) || st.teachClassIds(r.user).contains(s.s("classId")), "无权查看该成绩");
            List<Obj> out = new ArrayList<>();
            for (Obj e : sheet.os("studentScores")) {
                if (!e.s("id").equals(s.s("id"))) continue;
                String subject = st.subjectName(sheet.s("subjectId"));
                out.add(Json.obj("title", sheet.s("scoreTypeName"), "student_name", s.s("name"), "subject_name", subject,
                        "socre", dbl(e.s("score")), "flag", e.i("flag")));
                for (Obj d : e.os("scoreDetail"))
                    out.add(Json.obj("title", d.s("name"), "student_name", s.s("name"), "subject_name", subject,
                            "socre", dbl(d.s("score")), "flag", e.i("flag")));
            }
            return out;
        });

        // ---- Homework
        srv.route("/api/Homework/PublishHomework", r -> {
            Obj j = r.json;
            List<String> classes = new ArrayList<>();
            for (Obj c : j.os("hw_class")) classes.add(c.s("class_id"));
            classes.addAll(j.ss("classIds"));
            if (!j.s("classId").isEmpty()) classes.add(j.s("classId"));
            need(!classes.isEmpty(), "请选择班级");
            for (String c : classes) need(st.teachClassIds(r.user).contains(c), "您不是该班的老师");
            String content = j.s("content").isEmpty() ? j.s("hw_content") : j.s("content");
            need(!content.trim().isEmpty() || !j.a("fileItems").isEmpty(), "请输入作业内容");
            long id = st.nextId(), now = System.currentTimeMillis();
            long date = j.l("hw_date") > 0 ? j.l("hw_date") : j.l("date") > 0 ? j.l("date") : now;
            String subject = j.s("hw_subject_name").isEmpty() ? st.subjectName(j.s("subjectId")) : j.s("hw_subject_name");
            List<Obj> files = new ArrayList<>();
            for (Obj f : j.os("fileItems"))
                files.add(Json.obj("fileId", "" + st.nextId(), "workId", "" + id, "fileType", f.s("fileType"), "fileName", f.s("fileName"),
                        "fileUrl", f.s("fileUrl"), "fileContent", f.s("fileContent"), "wordNum", f.s("wordNum"), "state", "0",
                        "inTime", Store.iso(now), "readTimes", f.s("readTimes")));
            st.homework.add(0, Json.obj("workId", id, "teacherUserId", r.me(), "teacherId", r.user.s("teacherId"), "teacherName", r.user.s("name"),
                    "subjectId", j.s("subjectId"), "subjectName", subject, "content", content, "date", date, "inTime", Store.iso(now),
                    "classes", classes, "files", files, "done", new Obj()));
            return id;
        });
        srv.route("/api/Homework/SearchHomeworkByDate", r -> {
            List<Obj> out = new ArrayList<>();
            List<Long> days = new ArrayList<>();
            for (Obj h : st.homework) {
                long day = dayStart(h.l("date"));
                if (h.s("teacherUserId").equals(r.me()) && h.l("date") >= Json.num(r.s("startDate")) && h.l("date") <= Json.num(r.s("endDate"))
                        && !days.contains(day)) days.add(day);
            }
            days.sort(null);
            for (long d : days) out.add(Json.obj("timestamp", d / 1000, "date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(d))));
            return out;
        });
        srv.route("/api/Homework/SearchHomeworkByDay", r -> {
            long day = dayStart(Json.num(r.s("date")));
            List<Obj> out = new ArrayList<>();
            for (Obj h : st.homework) {
                if (!h.s("teacherUserId").equals(r.me()) || dayStart(h.l("date")) != day) continue;
                List<Obj> classes = new ArrayList<>();
                for (String c : h.ss("classes")) classes.add(Json.obj("classId", c, "className", st.cls(c).s("name")));
                out.add(Json.obj("workId", h.s("workId"), "schoolId", st.school.s("id"), "teacherId", h.s("teacherId"),
                        "teacherUserId", h.s("teacherUserId"), "content", h.s("content"), "date", Store.iso(h.l("date")),
                        "subjectId", h.s("subjectId"), "subjectName", h.s("subjectName"), "dateTimestamp", h.s("date"),
                        "files", h.a("files"), "classes", classes));
            }
            return out;
        });
        srv.route("/api/Homework/GetHomeworkOne", r -> {
            Obj s = st.student(r.s("studentId"));
            need(s != null, "学生不存在");
            need(st.childClassIds(r.user).contains(s.s("classId")) || st.teachClassIds(r.user).contains(s.s("classId")), "无权查看");
            Obj work = Store.find(st.homework, "workId", r.s("workId"));
            long day = dayStart(work != null ? work.l("date") : System.currentTimeMillis());
            List<Obj> subjects = new ArrayList<>();
            for (Obj h : st.homework) {
                if (dayStart(h.l("date")) != day || !h.ss("classes").contains(s.s("classId"))) continue;
                Obj done = h.o("done").o(s.s("id"));
                subjects.add(Json.obj("workId", h.s("workId"), "schoolId", st.school.s("id"), "teacherId", h.s("teacherId"),
                        "teacherUserId", h.s("teacherUserId"), "teacherName", h.s("teacherName"), "subjectId", h.s("subjectId"),
                        "subjectName", h.s("subjectName"), "content", h.s("content"), "date", Store.iso(h.l("date")),
                        "state", done.isEmpty() ? "0" : "1", "inTime", h.s("inTime"),
                        "finishTime", done.isEmpty() ? "" : Store.iso(done.l("time")), "fileList", h.a("files")));
            }
            List<Obj> out = new ArrayList<>();
            out.add(Json.obj("today", new SimpleDateFormat("yyyy-MM-dd").format(new Date(day)), "subjectList", subjects));
            return out;
        });
        srv.route("/api/Homework/GetHomeworkList", r -> {
            Obj s = st.student(r.s("studentId"));
            need(s != null, "学生不存在");
            need(st.childClassIds(r.user).contains(s.s("classId")) || st.teachClassIds(r.user).contains(s.s("classId")), "无权查看");
            List<Obj> out = new ArrayList<>();
            for (Obj h : st.homework) {
                if (!h.ss("classes").contains(s.s("classId")) || h.l("date") < Json.num(r.s("startDate")) || h.l("date") > Json.num(r.s("endDate"))) continue;
                Obj done = h.o("done").o(s.s("id"));
                out.add(Json.obj("workId", h.s("workId"), "schoolId", st.school.s("id"), "teacherId", h.s("teacherId"),
                        "teacherUserId", h.s("teacherUserId"), "teacherName", h.s("teacherName"), "subjectId", h.s("subjectId"),
                        "subjectName", h.s("subjectName"), "content", h.s("content"), "date", Store.iso(h.l("date")),
                        "state", done.isEmpty() ? "0" : "1", "inTime", h.s("inTime"),
                        "finishTime", done.isEmpty() ? "" : Store.iso(done.l("time")), "fileList", h.a("files")));
            }
            return out;
        });
        srv.route("/api/Homework/PostHomework", r -> {
            Obj s = st.student(r.s("studentId"));
            need(s != null && st.childClassIds(r.user).contains(s.s("classId")), "该学生不是您的孩子");
            int n = 0;
            for (String w : r.list("workIds")) {
                Obj h = Store.find(st.homework, "workId", w);
                if (h == null || !h.ss("classes").contains(s.s("classId"))) continue;
                h.o("done").put(s.s("id"), Json.obj("time", System.currentTimeMillis(), "user", r.me()));
                n++;
            }
            need(n > 0, "没有可提交的作业");
            return n;
        });
        srv.route("/api/Homework/HomeworkSubmitResult", r -> {
            Obj h = Store.find(st.homework, "workId", r.s("workId"));
            need(h != null, "作业不存在");
            List<Obj> out = new ArrayList<>();
            for (String c : h.ss("classes")) {
                List<Obj> top = new ArrayList<>();
                for (Obj[] p : st.parentsOf(c)) {
                    Obj done = h.o("done").o(p[2].s("id"));
                    if (done.isEmpty() || contains(top, "studentId", p[2].s("id"))) continue;
                    top.add(Json.obj("studentName", p[2].s("name"), "studentId", p[2].s("id"), "user_Id", p[0].s("id"),
                            "finishTime", Store.iso(done.l("time")), "finishTimeTimestamp", done.s("time"), "praiseNum", "0", "hasPraise", "0"));
                }
                top.sort((a, b) -> Long.compare(a.l("finishTimeTimestamp"), b.l("finishTimeTimestamp")));
                out.add(Json.obj("classId", c, "topStudents", page(top, 1, r.i("top", 0))));
            }
            return out;
        });

        // ---- School menu (caipu)
        srv.route("/api/CaiPu/GetCaiPuList", r -> {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dayStart(System.currentTimeMillis()));
            cal.add(Calendar.DATE, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7));
            String mon = Store.iso(cal.getTimeInMillis()).substring(0, 10);
            cal.add(Calendar.DATE, 7);
            String nextMon = Store.iso(cal.getTimeInMillis()).substring(0, 10);
            cal.add(Calendar.DATE, 7);
            String end = Store.iso(cal.getTimeInMillis()).substring(0, 10);
            List<Obj> thisWeek = new ArrayList<>(), nextWeek = new ArrayList<>();
            for (Obj c : st.caipu) {
                String d = c.s("date").substring(0, 10);
                if (d.compareTo(mon) >= 0 && d.compareTo(nextMon) < 0) thisWeek.add(c);
                else if (d.compareTo(nextMon) >= 0 && d.compareTo(end) < 0) nextWeek.add(c);
            }
            List<Obj> out = new ArrayList<>();
            out.add(Json.obj("schoolID", st.school.s("id"), "schoolName", st.school.s("name"), "thisWeek", thisWeek, "nextWeek", nextWeek));
            return out;
        });
        srv.route("/api/CaiPu/PostCaiPu", r -> {
            need(r.user.b("manager"), "只有学校管理员可以发布菜谱");
            List<Obj> week = r.json.os("weekCaiPu");
            need(!week.isEmpty(), "菜谱为空");
            int n = 0;
            for (Obj w : week) {
                need(w.s("date").length() >= 10, "菜谱日期不正确");
                Obj old = null;
                for (Obj c : st.caipu) if (c.s("date").startsWith(w.s("date").substring(0, 10))) old = c;
                st.caipu.remove(old);
                if (w.s("cook").trim().isEmpty() || w.s("cook").equals(NO_MENU)) continue;
                st.caipu.add(Json.obj("cook_id", old == null ? "" + st.nextId() : old.s("cook_id"), "date", w.s("date"), "cook", w.s("cook"),
                        "user_id", r.me(), "school_id", st.school.s("id"), "intime", Store.iso(System.currentTimeMillis())));
                n++;
            }
            st.caipu.sort((a, b) -> a.s("date").compareTo(b.s("date")));
            return n;
        });

        // ---- Messages sent through SendBatchAttachMsg: lists, receipts, sign-offs, comments, favourites, custom groups
        srv.route("/api/Message/FirstMessageList", r -> {
            List<Obj> out = new ArrayList<>();
            for (Obj m : st.messages) {
                if (!m.ss("to").contains(r.me())) continue;
                Obj sum = null;
                for (Obj o : out) if (o.s("type").equals(m.s("type"))) sum = o;
                if (sum == null) out.add(sum = Json.obj("type", m.s("type"), "count", 0, "unread", 0, "lastContent", m.s("content"),
                        "lastTime", Store.iso(m.l("time"))));
                sum.put("count", sum.l("count") + 1);
                if (!m.o("reads").containsKey(r.me())) sum.put("unread", sum.l("unread") + 1);
                if (Store.iso(m.l("time")).compareTo(sum.s("lastTime")) >= 0) sum.with("lastContent", m.s("content"), "lastTime", Store.iso(m.l("time")));
            }
            return out;
        });
        srv.route("/api/Message/SecondMessageList", r -> {
            List<Obj> out = new ArrayList<>();
            for (int i = st.messages.size() - 1; i >= 0; i--) {
                Obj m = st.messages.get(i);
                if ((m.ss("to").contains(r.me()) || m.s("from").equals(r.me())) && (r.s("type").isEmpty() || m.s("type").equals(r.s("type"))))
                    out.add(message(st, m, r.me()));
            }
            return page(out, r.i("pageIndex", 1), r.i("pageSize", 0));
        });
        srv.route("/api/Message/UpdateMessageToRead", r -> {
            Obj m = messageFor(st, r);
            m.o("reads").putIfAbsent(r.me(), System.currentTimeMillis());
            return message(st, m, r.me());
        });
        srv.route("/api/Message/TickOff", r -> {
            Obj m = messageFor(st, r);
            m.o("reads").putIfAbsent(r.me(), System.currentTimeMillis());
            m.o("ticks").putIfAbsent(r.me(), System.currentTimeMillis());
            return message(st, m, r.me());
        });
        srv.route("/api/Message/TickOffInfo", r -> message(st, messageFor(st, r), r.me()));
        srv.route("/api/Message/TickOffDetail", r -> {
            Obj m = messageFor(st, r);
            List<Obj> out = new ArrayList<>();
            for (String u : m.ss("to"))
                out.add(Json.obj("user_id", u, "name", st.name(u), "isRead", m.o("reads").containsKey(u) ? 1 : 0,
                        "readTime", m.o("reads").containsKey(u) ? Store.iso(m.o("reads").l(u)) : "",
                        "isTick", m.o("ticks").containsKey(u) ? 1 : 0, "tickTime", m.o("ticks").containsKey(u) ? Store.iso(m.o("ticks").l(u)) : ""));
            return Json.obj("members", out, "comments", m.a("comments"));
        });
        srv.route("/api/Message/SendMessageComment", r -> {
            Obj m = messageFor(st, r);
            need(!r.s("comment").trim().isEmpty(), "请输入评论内容");
            m.a("comments").add(Json.obj("user_id", r.me(), "name", r.user.s("name"), "comment", r.s("comment").trim(),
                    "time", Store.iso(System.currentTimeMillis())));
            return m.a("comments").size();
        });
        srv.route("/api/Message/FavoriteMessage", r -> {
            Obj m = messageFor(st, r);
            if (!m.ss("favs").contains(r.me())) m.a("favs").add(r.me());
            return null;
        });
        srv.route("/api/Message/DisFavoriteMessage", r -> {
            need(messageFor(st, r).a("favs").remove(r.me()), "该消息未收藏");
            return null;
        });
        srv.route("/api/Message/FavoriteMessageList", r -> {
            List<Obj> out = new ArrayList<>();
            for (Obj m : st.messages) if (m.ss("favs").contains(r.me())) out.add(message(st, m, r.me()));
            return page(out, r.i("pageIndex", 1), r.i("pageSize", 0));
        });
        srv.route("/api/Message/MessageSendee", r -> {
            List<Obj> out = new ArrayList<>();
            for (String u : messageFor(st, r).ss("to")) out.add(Json.obj("user_id", u, "name", st.name(u)));
            return out;
        });
        srv.route("/api/Message/CreateCustomGroup", r -> {
            String name = r.s("groupName").isEmpty() ? r.s("name") : r.s("groupName");
            List<String> members = r.list("user_ids");
            members.addAll(r.list("userIds"));
            need(!name.trim().isEmpty(), "请输入分组名称");
            need(!members.isEmpty(), "请选择分组成员");
            long id = st.nextId();
            st.customGroups.add(Json.obj("id", id, "name", name.trim(), "owner", r.me(), "members", members));
            return id;
        });
        srv.route("/api/Message/DeleteCustomGroup", r -> {
            Obj g = Store.find(st.customGroups, "id", r.s("groupId").isEmpty() ? r.s("id") : r.s("groupId"));
            need(g != null && g.s("owner").equals(r.me()), "分组不存在");
            st.customGroups.remove(g);
            return null;
        });
    }

    private static double dbl(String v) { try { return Double.parseDouble(v.trim()); } catch (NumberFormatException e) { return 0; } }

    private static boolean contains(List<Obj> l, String k, String v) { return Store.find(l, k, v) != null; }

    static long dayStart(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The caller's cloud disk (CloudDisk keys): one folder's content, or the whole disk for a null folder. */
    private static Obj disk(Store st, String me, String folder) {
        List<Obj> folders = new ArrayList<>(), files = new ArrayList<>();
        for (Obj e : st.cloud) {
            if (!e.s("ownnerID").equals(me)) continue;
            if (e.containsKey("folderName") && (folder == null || e.s("pid").equals(folder))) folders.add(e);
            if (e.containsKey("guid") && (folder == null || e.s("folderID").equals(folder))) files.add(e);
        }
        return Json.obj("userId", me, "folderID", folder == null ? "0" : folder, "folderList", folders, "fileList", files);
    }

    private static void removeEntry(Store st, String me, String id) {
        for (Obj e : new ArrayList<>(st.cloud)) {
            if (!e.s("ownnerID").equals(me)) continue;
            if (id.equals(e.s("guid"))) st.cloud.remove(e);
            if (id.equals(e.s("id")) && e.containsKey("folderName")) {
                st.cloud.remove(e);
                for (Obj c : new ArrayList<>(st.cloud)) {
                    if (c.s("folderID").equals(id) && c.containsKey("guid")) st.cloud.remove(c);
                    if (c.s("pid").equals(id) && c.containsKey("folderName")) removeEntry(st, me, c.s("id"));
                }
            }
        }
    }

    private static boolean open(Obj e) { int s = e.i("state"); return s == 1 || s == 5 || s == 6; }

    private static boolean involved(Obj e, String me) {
        if (e.s("fromUserId").equals(me)) return true;
        for (Obj s : e.os("steps")) if (s.s("userId").equals(me)) return true;
        for (Obj s : e.os("carbons")) if (s.s("userId").equals(me)) return true;
        return false;
    }

    private static Obj examineFor(Store st, Req r, String id) {
        Obj e = Store.find(st.examines, "id", id);
        need(e != null, "审批不存在");
        need(involved(e, r.me()), "无权查看该审批");
        return e;
    }

    /** Adds an approval step or a carbon {id, examId, userId, notes, state, inTime, postTime}. */
    private static void step(Store st, Obj e, String list, String user, int state) {
        e.a(list).add(Json.obj("id", st.nextId(), "examId", e.l("id"), "userId", user, "notes", "", "state", state,
                "inTime", Store.iso(System.currentTimeMillis()), "postTime", ""));
    }

    private static void close(Obj step, int state, String notes) {
        step.with("state", state, "notes", notes, "postTime", Store.iso(System.currentTimeMillis()));
    }

    private static Obj holderStep(Obj e, String me) {
        need(e.s("toUserId").equals(me) && open(e), "您不是当前审批人");
        for (Obj s : e.os("steps")) if (s.s("userId").equals(me) && s.i("state") == 1) return s;
        throw new Fail("您不是当前审批人");
    }

    private static Obj myCarbon(Obj e, String me) {
        for (Obj c : e.os("carbons")) if (c.s("userId").equals(me) && c.i("state") == 1) return c;
        throw new Fail("没有待处理的抄送");
    }

    private static List<Obj> attachments(Store st, Obj e) {
        List<Obj> files = new ArrayList<>();
        for (String g : e.ss("files")) { Obj f = st.fileByGuid(g); if (f != null) files.add(f); }
        return files;
    }

    /** The Examine object as the app reads it. */
    private static Obj examine(Store st, Obj e) {
        Obj v = new Obj();
        v.putAll(e);
        v.remove("steps");
        v.remove("carbons");
        v.remove("files");
        return v.with("stepList", e.a("steps"), "chaoSongList", e.a("carbons"), "attachFiles", attachments(st, e));
    }

    private static Obj leaveFor(Store st, Req r, String id) {
        Obj l = Store.find(st.leaves, "examId", id);
        need(l != null, "该请假审批不存在");
        boolean mine = l.s("fromUserId").equals(r.me()) || st.childClassIds(r.user).contains(l.s("class_id"));
        for (Obj s : l.os("steps")) mine |= s.s("userId").equals(r.me());
        need(mine, "无权查看该请假");
        return l;
    }

    private static Obj messageFor(Store st, Req r) {
        Obj m = Store.find(st.messages, "msgId", r.s("msgId"));
        need(m != null && (m.ss("to").contains(r.me()) || m.s("from").equals(r.me())), "消息不存在");
        return m;
    }

    private static Obj message(Store st, Obj m, String me) {
        return Json.obj("msgId", m.s("msgId"), "type", m.s("type"), "fromUser", m.s("from"), "fromName", st.name(m.s("from")),
                "content", m.s("content"), "attach", m.s("attach"), "time", Store.iso(m.l("time")),
                "isRead", m.o("reads").containsKey(me) ? 1 : 0, "isTick", m.o("ticks").containsKey(me) ? 1 : 0,
                "isFavorite", m.ss("favs").contains(me) ? 1 : 0, "total", m.a("to").size(), "readCount", m.o("reads").size(),
                "tickCount", m.o("ticks").size(), "commentCount", m.a("comments").size());
    }
}
