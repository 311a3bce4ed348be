package net.torvonia.app.xstapp.utils;

/**
 * 接口地址配置
 */
public final class ApiUrls {
	/* 接口主机名，可带端口，不含http协议 */
	public static String host = System.getProperty("xst.api.host", "api.school.example");

	public static final String baseHost   = host;
	
	//接口默认url
	public static final String apiUrl      = "http://" + baseHost + "/api";
	//Token读取地址
	public static final String tokenUrl    = "http://" + baseHost + "/OAuth/Token";
	//更新api域名txt地址
	public static final String xstTxtUrl       = "http://" + baseHost + "/xst.txt?a=";
	//图片、视频等上传接口
	public  static final String uploadFileUrl     = apiUrl + "/Resource/UploadFile";

	// 扫码登录
	public static final String scanLoginUrl = apiUrl + "/Account/ScanLogin";
	//检查更新
	public static final String appVersionUrl     = apiUrl + "/Account/AppVersion?appType=0";
	//获得用户信息
	public static final String currentInfoUrl = apiUrl + "/Account/CurrentInfo";
	//确认用户身份
	public static final String identityConfirmUrl = apiUrl + "/Account/IdentityConfrim";
	//阿里云推送测试
	public static final String aliyunPushTestUrl = apiUrl + "/LeaveExamine/AliyunPushTest";
	//开通体验账号
	public static final String openExperienceUrl = apiUrl + "/School/OpenExperience";

	//消息数据的接口
	//获取一级消息列表
	public static final String firstMessageListUrl = apiUrl + "/Message/FirstMessageList";
	//获取二级消息列表
	public static final String secondMessageListUrl = apiUrl + "/Message/SecondMessageList";
	//获取第三方机构
	public static final String msgAppListUrl = apiUrl + "/Third/MsgAppList";
	//发送消息
	public static final String sendMessageUrl = apiUrl + "/Message/SendMessage";
	//标记消息已读
	public static final String updateMessageToReadUrl = apiUrl + "/Message/UpdateMessageToRead";
	//签到
	public static final String tickOffUrl = apiUrl + "/Message/TickOff";
	//获取签到信息
	public static final String tickOffInfoUrl = apiUrl + "/Message/TickOffInfo";
	//获取签到详情
	public static final String tickOffDetailUrl = apiUrl + "/Message/TickOffDetail";
	//发送消息评论
	public static final String sendMessageCommentUrl = apiUrl + "/Message/SendMessageComment";
	//收藏消息
	public static final String favoriteMessageUrl = apiUrl + "/Message/FavoriteMessage";
	//收藏消息的列表
	public static final String favoriteMessageListUrl = apiUrl + "/Message/FavoriteMessageList";
	//取消收藏消息
	public static final String disFavoriteMessageUrl = apiUrl + "/Message/DisFavoriteMessage";
	//创建自定义分组
	public static final String createCustomGroupUrl = apiUrl + "/Message/CreateCustomGroup";
	//删除自定义分组
	public static final String deleteCustomGroupUrl = apiUrl + "/Message/DeleteCustomGroup";
	//查询消息发送对象
	public static final String messageSendeeUrl = apiUrl+ "/Message/MessageSendee";
	//批量发送附件消息
	public static final String sendBatchAttachMsgUrl = apiUrl + "/NimServer/SendBatchAttachMsg";
	//发送普通通知
	public static final String normalNotifyUrl = apiUrl+  "/NimServer/NormalNotify";

	//----------------------成绩章节------------------------

	//获取学生成绩列表
	public static final String studentListUrl = apiUrl+ "/Score/StudentList";
	//获取成绩册类型
	public static final String scoreBillTypesUrl = apiUrl+ "/Score/ScoreBillTypes";
	//修改或添加学生成绩
	public static final String saveStudentScoreBySingleUrl = apiUrl+ "/Score/SaveStudentScoreBySingle";
	//历史成绩查询
	public static final String historyScoresUrl = apiUrl+ "/Score/HistoryScores";
	//成绩详情
	public static final String scoreDetailUrl = apiUrl+ "/Score/ScoreDetail";
	//删除成绩
	public static final String deleteScoreUrl = apiUrl+ "/Score/DeleteScore";
	//查询学生科目成绩
	public static final String studentSubjectScoreUrl = apiUrl + "/Score/StudentSubjectScore";

	//获取群组和班级数据的接口
	//获取班级群组
	public static final String shoolGroupClassUrl = apiUrl + "/School/ShoolGroupClass";
	//获取讨论组
	public static final String groupTeacherListUrl = apiUrl + "/School/GroupTeacherList";
	//获取监护人
	public static final String classParentListUrl = apiUrl + "/School/ClassParentList";
	//获取联系人
	public static final String contactListUrl = apiUrl + "/School/ContactList";
	//获取所有老师信息
	public static final String userTeacherListUrl = apiUrl + "/School/UserTeacherList";
	//获取科目列表
	public static final String subjectListUrl = apiUrl + "/School/SubjectList";
	//获取班主任
	public static final String masterTeacherUrl = apiUrl + "/School/MasterTeacher";

	//获取待审批列表
	public static final String getExamineListUrl = apiUrl + "/Examine/GetExamineList";

	//获取OA审批模板
	public static final String getListExamineModelUrl = apiUrl + "/Examine/GetListExamineModel";
	//获取OA审批收件箱 GetToMeExamineList
	public static final String getToMeExamineListUrl = apiUrl + "/Examine/GetToMeExamineList";
	//删除审批单
	public static final String removeExamineUrl = apiUrl + "/Examine/RemoveExamine";
	//添加OA审批
	public static final String postExamineDetailUrl = apiUrl + "/Examine/PostExamineDetail";
	//修改OA审批
	public static final String changeExamineDetailUrl = apiUrl + "/Examine/ChangeExamineDetail";
	//审批回复
	public static final String addExamineUrl = apiUrl + "/Examine/AddExamine";
	//获取OA审批发件箱
	public static final String getFromMeExamineListUrl  = apiUrl + "/Examine/GetFromMeExamineList";
	//查看审批单详细信息
	public static final String getExamineUrl = apiUrl + "/Examine/GetExamine";
	//修改抄送详情
	public static final String changeExamineChaoSongUrl = apiUrl + "/Examine/ChangeExamineChaoSong";
	//获取抄送收件箱
	public static final String getChaoSongToMeListUrl = apiUrl + "/Examine/GetChaoSongToMeList";
	//添加OA审批抄送
	public static final String postExamineChaoSongUrl = apiUrl + "/Examine/PostExamineChaoSong";
	//删除抄送
	public static final String removeChaoSongUrl = apiUrl + "/Examine/RemoveChaoSong";
	//添加抄送
	public static final String addChaoSongUrl = apiUrl + "/Examine/AddChaoSong";
	//获取审批附件列表
	public static final String getFileListUrl = apiUrl + "/Examine/GetFileList";

	//请假单的OA审批功能
	public static final String createExamineUrl = apiUrl + "/LeaveExamine/CreateExamine";
	//获取请假单列表
	public static final String viewExamineListUrl = apiUrl + "/LeaveExamine/ViewExamineList";
	//查看请假单
	public static final String viewExamineUrl = apiUrl + "/LeaveExamine/ViewExamine";
	//更新请假单
	public static final String updateExamineUrl = apiUrl + "/LeaveExamine/UpdateExamine";
	//请假单表单数据
	public static final String formDataUrl = apiUrl + "/LeaveExamine/FormData";
	//请假单记录
	public static final String recordUrl = apiUrl + "/LeaveExamine/Record";

	//云盘获取数据的url
	//获取我的云盘信息
	public static final String getMyYunPanUrl = apiUrl + "/YunPan/GetMyYunPan";
	//获取云盘目录的信息
	public static final String getMyPanDirUrl = apiUrl + "/YunPan/GetMyPanDir";
	//移动文件(文件夹)
	public static final String fileMoveToUrl = apiUrl + "/YunPan/FileMoveTo";
	//删除文件
	public static final String deleteFileUrl = apiUrl + "/YunPan/DeleteFile";
	//新建文件夹
	public static final String postFileToUrl = apiUrl + "/YunPan/PostFileTo";

	//下载文件的url
	public static final String downloadFileUrl = "http://" + baseHost + "/Download/GetFile?guid=%s";

	//获取菜谱内容
	public static final String getCaiPuListUrl = apiUrl + "/CaiPu/GetCaiPuList";
	//设置菜谱
	public static final String postCaiPuUrl = apiUrl + "/CaiPu/PostCaiPu";

	//获取群组和班级信息
	//获取班级老师信息
	public static final String classTeacherListUrl = apiUrl + "/School/ClassTeacherList";
	//获取老师教室信息
	public static final String classRoomListUrl = apiUrl + "/School/ClassRoomList";
	//获取年级列表
	public static final String gradeListUrl = apiUrl + "/School/GradeList";
	//查询老师群组
	public static final String searchTeacherGroupUrl = apiUrl + "/Teacher/SearchTeacherGroup";
	//获取聊天室用户列表
	public static final String classRoomMembersUrl = apiUrl + "/School/ClassRoomMembers";

	//班级加入聊天
	public static final String joinClassUrl = apiUrl + "/NimServer/JoinClass";
	//注册云信
	public static final String createParentUrl = apiUrl + "/NimServer/CreateParent";
	//退出班级
	public static final String exitClassUrl = apiUrl + "/NimServer/ExitClass";
	//未读消息通知
	public static final String unreadNotifyUrl = apiUrl + "/NimServer/UnreadNotify";
	//未激活用户通知
	public static final String nonactivatedNotifyUrl = apiUrl + "/NimServer/NonactivatedNotify";
	//发起语音或者视频消息
	public static final String startCallUrl = apiUrl + "/NimServer/StartCall";
	//发起在线音视频消息
	public static final String ecpliveCallUrl =  apiUrl + "/EcpliveServer/EcpliveCall";
	//发送点对点的通信消息
	public static final String pushNotifyUrl =  apiUrl + "/NimServer/PushNotify";
	//发送通话时长
	public static final String callTimeUrl = apiUrl + "/NimServer/CallTime";

	//发布作业的接口
	public static final String publishHomeworkUrl = apiUrl + "/Homework/PublishHomework";
	//根据发布时间获取作业信息
	public static final String searchHomeworkByDateUrl = apiUrl + "/Homework/SearchHomeworkByDate";
	//根据发布日期获取作业列表
	public static final String searchHomeworkByDayUrl = apiUrl + "/Homework/SearchHomeworkByDay";
	//作业提交结果
	public static final String homeworkSubmitResultUrl = apiUrl + "/Homework/HomeworkSubmitResult";
	//作业提交统计
	public static final String getSubmitTongjiUrl = apiUrl + "/Homework/GetSubmitTongji";
	//作业阅读结果
	public static final String homeworkReadResultUrl = apiUrl + "/Homework/HomeworkReadResult";
	//评价作业
	public static final String postPraiseUrl = apiUrl + "/Homework/PostPraise";
	//上传作业
	public static final String postHomeworkUrl = apiUrl + "/Homework/PostHomework";
	//获取作业列表
	public static final String getHomeworkListUrl = apiUrl + "/Homework/GetHomeworkList";
	//获取单个作业
	public static final String getHomeworkOneUrl = apiUrl + "/Homework/GetHomeworkOne";
	//是否有作业
	public static final String hasHomeworkUrl = apiUrl + "/Homework/HasHomework";

	//第三方数据的接口
	//第三方互动列表数据
	public static final String interactionListNewUrl = apiUrl + "/Third/InteractionListNew";
	//服务模块列表
	public static final String serviceListUrl = apiUrl + "/Third/ServiceList";

	//动态数据接口
	//发布动态
	public static final String publishDynamicUrl = apiUrl + "/Dynamic/PublishDynamic";
	//获取动态
	public static final String searchDynamicUrl = apiUrl + "/Dynamic/SearchDynamic";
	//喜欢动态
	public static final String likeDynamicUrl = apiUrl + "/Dynamic/LikeDynamic";
	//添加动态的评论
	public static final String createDynamicCommentUrl = apiUrl + "/Dynamic/CreateDynamicComment";
	//分享动态
	public static final String shareDynamicUrl = apiUrl + "/Dynamic/ShareDynamic";
	//删除动态
	public static final String deleteDynamicUrl = apiUrl + "/Dynamic/DeleteDynamic";
	//删除动态评论
	public static final String deleteDynamicCommentUrl = apiUrl + "/Dynamic/DeleteDynamicComment";
	//收藏动态
	public static final String favoriteDynamicUrl = apiUrl + "/Dynamic/FavoriteDynamic";

	//个人信息
	//获得用户信息
	public static final String currentInfoAltUrl = apiUrl + "/Account/CurrentInfo";
	//修改用户信息
	public static final String changeInfoUrl = apiUrl + "/Account/ChangeInfo";
	//修改密码
	public static final String changePasswordUrl = apiUrl + "/Account/ChangePassword";
	//获取个人的动态信息
	public static final String searchMyDynamicUrl = apiUrl + "/Dynamic/SearchMyDynamic";
	//获取收藏的动态列表
	public static final String favoriteDynamicListUrl = apiUrl + "/Dynamic/FavoriteDynamicList";

	//登录注册
	//手机注册短信验证
	public static final String captchaUrl = apiUrl +  "/Account/Captcha";
	//修改手机短信验证
	public static final String changePhoneCaptchaUrl = apiUrl + "/Account/ChangePhoneCaptcha";
	//重设密码
	public static final String resetPassUrl =  apiUrl + "/Account/ReSetpass";
	//获取身份列表
	public static final String identityListUrl =  apiUrl + "/Account/IdentityList";
	//修改家长信息
	public static final String updateParentInfoUrl = apiUrl + "/Student/UpdateParentInfo";
	//修改学生信息
	public static final String updateStudentInfoUrl= apiUrl + "/Student/UpdateStudentInfo";
	//学生信息
	public static final String studentInfoUrl = apiUrl + "/Student/StudentInfo";
	//修改手机
	public static final String changePhoneUrl = apiUrl + "/Account/ChangePhone";

	//我的课程
	// 学生课程
	public static final String studentCourseUrl = apiUrl + "/Course/StudentCourse";
	// 老师课程
	public static final String teacherCourseUrl = apiUrl + "/Course/TeahcerCourse";

	//用户行为记录
	public static final String userActionUrl = apiUrl + "/Third/UserAction";
}
