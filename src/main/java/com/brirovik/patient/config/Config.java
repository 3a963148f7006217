/*
 * Holds the app's compile-time constants: gateway endpoint URLs, activity action names,
 * SharedPreferences keys, broadcast actions and chat-server settings. Each endpoint is a root
 * constant joined to a path, so moving a server means changing one root. Every field is a static
 * final String or int with a constant initializer, so the compiler inlines its value into each
 * class that reads it, and callers must be recompiled after a value is edited. Nothing is computed
 * at run time, and the class holds no state.
 */
package com.brirovik.patient.config;

public class Config {

	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	/**
	 * Root for nearly all the gateway URLs below; it has no trailing slash, so each path starts
	 * with one. Changing it moves every endpoint built on WEB_URL but none of those built on
	 * UPLOAD_URL.
	 */
	public static final String WEB_URL = "https://im.medchat.example";// 网站根地址
	/**
	 * Prefix for the ACTION_NAME_* values; for example, ACTION_NAME_LOGIN is this prefix followed
	 * by ".login". An activity's intent filter must declare the same full string for an implicit
	 * intent with that action to reach it.
	 */
	public static final String DESCRIPTOR = "com.brirovik.patient.activity";// Action名称前缀
	public static final String IMAGE_URL = "https://image.medchat.example";// 图片根地址
	/**
	 * Each URL is WEB_URL followed by a "/gateway/" path ending in ".action"; PAY_URL, for
	 * example, ends in "/gateway/pay.action".
	 */
	public static final String PAY_URL = WEB_URL + "/gateway/pay.action";// 支付
	public static final String RECHARGE_URL = WEB_URL
			+ "/gateway/recharge.action";// 充值
	public static final String UPDATE_LOGIN_TIME = WEB_URL
			+ "/gateway/updateLoginTime.action";// 更新登录时间

	public static final String CHECK_ACCOUNT_TYPR_URL = WEB_URL
			+ "/gateway/checkAccountType.action";// 检查手机号是否注册
	public static final String REGISTER_VALIDATE_CODE_URL = WEB_URL
			+ "/gateway/sendMobileValidateCode.action";// 获取验证码
	public static final String CHECK_REGISTER_VALIDATE_CODE_URL = WEB_URL
			+ "/gateway/checkValiateCode.action";// 确认验证码
	public static final String UPDATE_PASSWORD_URL = WEB_URL
			+ "/gateway/updatePasswordV2.action";// 更改密码
	public static final String OPEN_CITY_URL = WEB_URL
			+ "/gateway/getOpenCities.action";// 获得开通城市
	
	public static final String DOCTOR_LIST_URL = WEB_URL
			+ "/gateway/getCityDoctors.action";// 获取城市医生信息列表
	public static final String ALL_DOCTOR_LIST_URL = WEB_URL
			+ "/gateway/getCityDoctors2.action";// 获取所有城市医生信息列表

	public static final String GET_DOCTOR_WORK_TIME = WEB_URL
			+ "/gateway/getDoctorWorkTime.action";// 获取上班时间
	public static final String GET_ORDER_LIST_URL = WEB_URL
			+ "/gateway/getPatientOrders.action";// 获取患者订单列表
	public static final String GET_ACCOUNT_INFO_URL = WEB_URL
			+ "/gateway/getPatient.action";// 患者账户信息
	public static final String GET_DOCTOR_INFO_URL = WEB_URL
			+ "/gateway/getDoctorInfo.action";// 医生账户信息
	public static final String ADD_ORDER_URL = WEB_URL
			+ "/gateway/addOrder.action";// 添加订单
	public static final String ADD_PRESCRIPTION_URL = WEB_URL
			+ "/gateway/addPrescription.action";// 添加处方
	public static final String ADD_CHAT_URL = WEB_URL
			+ "/gateway/addChat.action";// 添加聊天
	public static final String GET_GROUP_CHAT_URL = WEB_URL
			+ "/gateway/getGroupChats.action";// 获得群聊
	
	public static final String GET_LATEST_CHATRECORDS_URL = WEB_URL
			+ "/gateway/getLatestChatRecords.action";// 获取最新聊天记录
	public static final String CHAT_LIST_URL = WEB_URL
			+ "/gateway/getChatList.action";// 获取聊天列表
	public static final String GET_ALL_CHATLIST_URL = WEB_URL
			+ "/gateway/getAllChatList.action";// 获取所有聊天列表

	public static final String DELETE_CHAT = WEB_URL
			+ "/gateway/deleteChat.action";// 删除聊天
	public static final String CHAT_RECORD_LIST_URL = WEB_URL
			+ "/gateway/getChatRecords.action";// 获取聊天记录
	public static final String CHAT_RECORD_URL = WEB_URL
			+ "/gateway/addChatRecord.action";// 添加聊天记录
	public static final String DELETE_OUTPATIENT_URL = WEB_URL
			+ "/gateway/delActualPatient.action";// 删除实际病患信息
	public static final String GET_PROVINCE_WITH_CITIES = WEB_URL
			+ "/gateway/getProvincesWithCities.action";// 获取省和市 已开通城市/待开通城市
	public static final String GET_RECOMMEND_DOCTORS_URL = WEB_URL
			+ "/gateway/getRecommendDoctors.action";// 获取推荐大夫
	public static final String GET_RECOMMEND_OBJECT_URL = WEB_URL
			+ "/gateway/getRecommendObjects.action";// 获取推荐对象
	public static final String UPDATE_PATIENT_URL = WEB_URL
			+ "/gateway/updatePatient.action";// 更改patient信息
	public static final String CANCEL_ORDER_URL = WEB_URL
			+ "/gateway/cancelOrder.action";// 取消订单
	public static final String GET_SALES_COUPON_URL = WEB_URL
			+ "/gateway/getSaleCoupon.action";// 获取优惠券详情
	public static final String READ_MY_TOPIC_URL = WEB_URL
			+ "/gateway/readTopic.action";// 读取话题
	public static final String GET_MY_TOPIC_URL = WEB_URL
			+ "/gateway/getMyTopics.action";// 获取我的话题
	public static final String GET_ADDRESS_URL = WEB_URL
			+ "/gateway/getPatientAddresses.action";// 获取患者地址列表
	public static final String ADD_ADDRESS_URL = WEB_URL
			+ "/gateway/addPatientAddress.action";// 添加患者地址
	public static final String ADD_SALES_COUPON_ORDER_URL = WEB_URL
			+ "/gateway/addActivityOrder.action";// 从优惠券新建订单
	public static final String DELETE_ADDRESS_URL = WEB_URL
			+ "/gateway/delPatientAddress.action";// 删除患者地址
	public static final String ADD_OUTPATIENT_URL = WEB_URL
			+ "/gateway/addActualPatient.action";// 增加实际病患
	public static final String GET_OUTPATIENT_LIST_URL = WEB_URL
			+ "/gateway/getActualPatients.action";// 获取实际病患列表
	/**
	 * Built on Config.UPLOAD_URL, which is declared further down. UPLOAD_URL is a constant
	 * variable, so this expression is also a compile-time constant and receives the full value; a
	 * non-constant field referenced this way before its declaration would read null instead.
	 */
	public static final String FILE_UPLOAD_URL = Config.UPLOAD_URL
			+ "/gateway/dealUploadFile.action";// 通用文件上传
	public static final String GET_ALL_COUPONS_URL = WEB_URL
			+ "/gateway/getMyCoupons.action";// 查询所有优惠券
	public static final String UPDATE_CHATRECORD_READ_STATUS_URL = WEB_URL
			+ "/gateway/updateChatRecordReadStatus.action";// 更新聊天记录读取状态
	public static final String UPDATE_CHATRECORD_SEND_STATUS_URL = WEB_URL
			+ "/gateway/updateChatRecordSendStatus.action";// 更新聊天记录发送状态
	public static final String GET_TOPIC_URL = WEB_URL
			+ "/gateway/getTopics.action";// 获取话题列表
	public static final String ADD_TOPIC_URL = WEB_URL
			+ "/gateway/addTopic.action";// 新增话题
	public static final String GET_TOPIC_DETAIL_URL = WEB_URL
			+ "/gateway/getTopicDetail.action";// 获取话题
	public static final String ADD_TOPIC_REPLY_URL = WEB_URL
			+ "/gateway/addReply.action";// 添加回复
	public static final String GET_GROUP_MEMBER_NUMBER = WEB_URL
			+ "/gateway/getAllGroupMemberNum.action";// 加载所有群成员数量
	public static final String UPDATE_GROUP_REMINDER = WEB_URL
			+ "/gateway/receiveGroupMessage.action";// 更新接收消息的设定
	public static final String GET_UNSEND_CHATRECOFD_URL = WEB_URL
			+ "/gateway/getUnSendChatRecords.action";// 获取待发送消息
	public static final String BATCH_UPDATE_SEND_URL = WEB_URL
			+ "/gateway/batchUpdateChatRecordSendStatus.action";// 批量更新发送
	public static final String GET_UNREAD_CHATRECOFD_URL = WEB_URL
			+ "/gateway/getUnReadChatRecords.action";// 获取最新未读消息
	public static final String GET_UNREAD_GROUP_CHATRECOFD_URL = WEB_URL
			+ "/gateway/getUnReadChatRecordsV2.action";// 获取群内最新未读消息
	public static final String BATCH_UPDATE_READ_URL = WEB_URL
			+ "/gateway/batchUpdateChatRecordReadStatus.action";// 批量更新阅读状态
	public static final String GET_CHAT_URL = WEB_URL
			+ "/gateway/getChatVO.action";// 获取群
	public static final String UPDATE_GROUP_NAME_CARD = WEB_URL
			+ "/gateway/updateNickName.action";// 修改群名片
	/**
	 * ADD_DEVICE_ID_URL and ADD_DEVICE_URL resolve to the same string, so either name reaches the
	 * same endpoint.
	 */
	public static final String ADD_DEVICE_ID_URL = WEB_URL
			+ "/gateway/addDevice.action";// 上传设备ID
	public static final String GET_BALANCE_DETAIL_URL = WEB_URL
			+ "/gateway/getBalanceLogs.action";// 获取账户余额明细
	public static final String GET_BALANCE_URL = WEB_URL
			+ "/gateway/getPatientAccountBalance.action";// 获取账户余额
	public static final String GET_SALSE_PROMOTION_URL = WEB_URL
			+ "/gateway/getSaleCoupons.action";// 新版优惠券
	public static final String ADD_DEVICE_URL = WEB_URL
			+ "/gateway/addDevice.action";// 设备ID连接
	public static final String GET_CITY_URL = WEB_URL
			+ "/gateway/getCityNameByLatLon.action";// 获得城市
	public static final String GET_PAYMENT_URL = WEB_URL
			+ "/gateway/getPaymentDetail.action";// 根据充值金额获取支付信息
	public static final String FOLLOW_SALESCOUPON_URL = WEB_URL
			+ "/gateway/followSaleCoupon.action";// 关注优惠券
	public static final String GET_SHARED_SALES_COUPON_URL = WEB_URL
			+ "/gateway/shareSaleCoupon.action";// 分享优惠券
	public static final String GET_HOSPITAL_DOCTORS_URL = WEB_URL
			+ "/gateway/getHospitalDoctors.action";// 获取医院信息和医院医生
	public static final String UPLOAD_PIC_URL = WEB_URL
			+ "/gateway/uploadPic.action";// 上传图片
	/**
	 * A separate root with an explicit port; only FILE_UPLOAD_URL and UPLOAD_ACCOUNT_ICON_URL are
	 * built on it, while UPLOAD_PIC_URL uses WEB_URL.
	 */
	public static final String UPLOAD_URL = "http://203.0.113.10:8081";// 上传根地址
	public static final String UPLOAD_ACCOUNT_ICON_URL = UPLOAD_URL
			+ "/gateway/uploadAccountIcon.action";// 上传用户icon

	public static final String GET_PRESCRIPTION_URL = WEB_URL
			+ "/gateway/getDoctorPrescriptions.action";// 获取处方信息
	public static final String GET_PUSH_MESSAGE_URL = WEB_URL
			+ "/gateway/getPushMessages.action";// 获取推送消息
	public static final String READ_PUSH_MESSAGE_URL = WEB_URL
			+ "/gateway/readPushMessage.action";// 读取推送消息
	public static final String GET_STUDIO_WORKTIME_URL = WEB_URL
			+ "/gateway/getDepartmentDoctors.action";// 获取工作室医生排班

	// Activity的Action名称
	public static final String ACTION_NAME_MAIN = "android.intent.action.MAIN";
	/**
	 * ACTION_NAME_MAIN above is the platform's main action, while these are app-specific actions
	 * formed from DESCRIPTOR; ACTION_NAME_CHECK_CODE, for example, ends in ".checkValidateCode".
	 */
	public static final String ACTION_NAME_LOGIN = DESCRIPTOR + ".login";
	public static final String ACTION_NAME_REGISTER = DESCRIPTOR + ".register";
	public static final String ACTION_NAME_FIRSTUSE = DESCRIPTOR + ".firstuse";
	public static final String ACTION_NAME_FORGET_PASSWORD = DESCRIPTOR
			+ ".forgetPassword";
	public static final String ACTION_NAME_INDEX = DESCRIPTOR + ".index";
	/**
	 * ACTION_NAME_GET_CODE, ACTION_NAME_CODE and ACTION_NAME_CHECK_CODE differ only in their
	 * suffix, and actions match with case intact, so ".ValidateCode" and ".getValidateCode" are
	 * separate actions.
	 */
	public static final String ACTION_NAME_GET_CODE = DESCRIPTOR
			+ ".getValidateCode";
	public static final String ACTION_NAME_CODE = DESCRIPTOR
			+ ".ValidateCode";
	public static final String ACTION_NAME_CHECK_CODE = DESCRIPTOR
			+ ".checkValidateCode";
	
	public static final String ACTION_NAME_DOCTOR_DETAIL = DESCRIPTOR
			+ ".doctordetail";
	public static final String ACTION_NAME_SHOW_IMAGE = DESCRIPTOR
			+ ".showimage";
	public static final String ACTION_NAME_CHAT = DESCRIPTOR
			+ ".chat";

	/**
	 * SharedPreferences keys; renaming one leaves data already saved under the old string unread.
	 */
	public static final String SHAREDPREFERENCES_DEVICEID = "deviceid";
	public static final String SHAREDPREFERENCES_USERNMAE = "name";// 账户名字
	/**
	 * SHAREDPREFERENCES_NAME and SHAREDPREFERENCES_MOBILE carry the same description but use the
	 * distinct strings "loginname" and "mobile", so they are stored as separate entries.
	 */
	public static final String SHAREDPREFERENCES_NAME = "loginname";// 手机号码
	public static final String SHAREDPREFERENCES_PASSWORD = "loginpassword";// 密码
	public static final String SHAREDPREFERENCES_MOBILE = "mobile";// 手机号码
	public static final String SHAREDPREFERENCES_INITVALUE = "initvalue";
	public static final String SHAREDPREFERENCES_CITYNAME = "cityName";// 当前城市
	public static final String SHAREDPREFERENCES_CITYNAME_PINYIN = "cityNamePinYin";// 当前城市拼音
	public static final String SHAREDPREFERENCES_CITYID = "cityId";// 城市id
	public static final String SHAREDPREFERENCES_CITYLIST = "cityList";// 开通城市列表
	public static final String SHAREDPREFERENCES_USERID = "userid";// 用户id
	public static final String SHAREDPREFERENCES_FIRSTUSES = "firstuse";// 第一次使用
	public static final String SHAREDPREFERENCES_RELOAD = "reload";// 是否刷新
	public static final String SHAREDPREFERENCES_ISLOGIN = "islogin";// 是否登录
	public static final String SHAREDPREFERENCES_DOCTOR_LIST = "doctorlist";// 医生列表

	public static final String SHAREDPREFERENCES_DOCTOR_LIST_UPDATE_DATE = "doctorlistupdatedate";// 医生列表更新日期
	public static final String SHAREDPREFERENCES_DOCTOR_DETAIL = "doctordetail";// 医生详情

	public static final String SHAREDPREFERENCES_RECOMMEND_OBJECT_LIST = "recommendobjectlist";// 推荐对象列表
	public static final String SHAREDPREFERENCES_RECOMMEND_OBJECT_LIST_UPDATE_DATE = "recommendobjectlistupdatedate";// 推荐对象列表更新日期
	public static final String SHAREDPREFERENCES_RECOMMEND_DOCTOR_LIST = "recommenddoctorlist";// 推荐医生列表
	public static final String SHAREDPREFERENCES_RECOMMEND_DOCTOR_LIST_UPDATE_DATE = "recommenddoctorlistupdatedate";// 推荐医生列表更新日期
	public static final String SHAREDPREFERENCES_SALESCOUPON_LIST_STRING = "salescouponliststring";// 优惠券列表String
	public static final String SHAREDPREFERENCES_SALESCOUPON_LIST_UPDATE_DATE = "salescouponlistupdatedate";// 优惠券列表更新日期
	public static final String SHAREDPREFERENCES_SALESCOUPON_LIST_REFRESH = "salescouponlistrefresh";// 优惠券列表刷新

	public static final String SHAREDPREFERENCES_ACTIVITY_CONTENT = "activityContent";// 社区活动文本
	public static final String SHAREDPREFERENCES_ACTIVITY_CONTENT_UPDATE_DATE = "activityContentUpdateDate";// 社区活动文本更新日期
	public static final String SHAREDPREFERENCES_COMMUNITY_CONTENT = "communityContent";// 社区文本
	public static final String SHAREDPREFERENCES_COMMUNITY_CONTENT_UPDATE_DATE = "communityContentUpdateDate";// 社区文本更新日期

	public static final String SHAREDPREFERENCES_CHATVO_LIST = "chatvolist";// 聊天列表
	public static final String SHAREDPREFERENCES_DEFAULT_OUTPATIENT_NAME = "defaultoutpatientname";// 默认outpatientName
	public static final String SHAREDPREFERENCES_OUTPATIENT_SAVED = "outpatientSaved";// outpatient保存
	/**
	 * The stored key string differs from the constant's name; entries are found by the string, so
	 * the constant can be renamed freely, but changing the string loses access to values already
	 * saved.
	 */
	public static final String SHAREDPREFERENCES_UPDATE_RENXINTEAM = "updateBriroVikTeam";// 团队更新
	public static final String SHAREDPREFERENCES_ICON_FILE_PATH = "iconfilepath"; // 聊天界面的头像Icon路径
	public static final String SHAREDPREFERENCES_NEWFIRSTUSE = "newfirstuse";// 新版第一次使用
	public static final String SHAREDPREFERENCES_PROGRESS = "progress";// 更新进度

	public static final String DB_NAME = "brirovik";// 数据库名字

	/**
	 * Items per page; with 10 per page, 25 items need three pages, and the third holds the last 5.
	 */
	public static final int PAGESIZE = 10;// 每页数量

	// 新消息的广播
	public static final String NEW_MESSAGE_ACTION = "chat.newmessage";

	// 群聊新消息的广播
	public static final String NEW_GROUP_MESSAGE_ACTION = "chatgroup.newmessage";

	// 用于chat界面发送消息的广播
	public static final String SEND_MESSAGE_ACTION = "chat.sendmessage";
	
	/**
	 * Broadcast action strings here carry no DESCRIPTOR prefix and must match exactly between
	 * sender and receiver; the "chat." and "chatgroup." prefixes keep one-to-one traffic and group
	 * traffic under different actions.
	 */
	public static final String GROUP_SWITCH_ACTION="chatgroup.switch";
	// 用于groupChat界面发送消息的广播
	public static final String SEND_GROUP_MESSAGE_ACTION = "chatgroup.sendmessage";
	// 用于更新未读标记的广播
	public static final String UPDATE_UNREAD_ACTION = "updateunread";

	/**
	 * Location of the update descriptor; it is not built on WEB_URL, so moving the web root leaves
	 * it unchanged.
	 */
	public static final String DOWNLOADURL = "https://download.medchat.example/download/app/patient/update.xml";

	public static final String SHAREDPREFERENCES_EMCHAT_FIRSTUSE = "emchatfirstuse";// 环信第一次使用

	public static final String SHAREDPREFERENCES_GROUP_LIST = "grouplist";// 群列表
	public static final String SHAREDPREFERENCES_GROUP_NAME = "groupname";// 群名称
	public static final String SHAREDPREFERENCES_GROUP_NUMBER = "groupnumber";// 群数量
	public static final String SHAREDPREFERENCES_GROUP_DETAIL = "groupdetail";// 群明细
	public static final String SHAREDPREFERENCES_GROUP_DETAIL_UPDATE_DATE = "groupdetailupdatedate";// 群明细更新日期
	public static final String SHAREDPREFERENCES_GROUP_REMINDER = "groupreminder";// 群提醒开关
	public static final String SHAREDPREFERENCES_GROUP_NAMECARD= "mygroupnamecard";// 群名片
	 
	public static final String SHAREDPREFERENCES_PROFILE_STRING = "profilestring";// 头像标识
	public static final String SHAREDPREFERENCES_GROUP_BLACKLIST= "groupblacklist";// 群组黑名单
	
	public static final String SHAREDPREFERENCES_ACTIVE_MUC = "activemuc";//  活跃MUC群组

	public static final String SHAREDPREFERENCES_GROUP_LAST_CHATRECORDID = "lastchatrecordid";// 最后群聊天记录

	public static final String SHAREDPREFERENCES_LAST_UPDATE_GROUP_CHATRECORDID = "lastupdategroupchatrecordid";// 最后更新的聊天群聊记录
	
	/**
	 * Names the same host as UPLOAD_URL, but as a bare host with its port kept in
	 * XMPP_SERVER_PORT, so moving that host means editing both constants.
	 */
	public static final String XMPP_SERVER = "203.0.113.10";
	public static final int XMPP_SERVER_PORT = 5225;
	
	/**
	 * The XMPP_* strings here are action or status names, not server settings; XMPP_LOGIN_SUCCESS
	 * and XMPP_LOGIN_RESULT share a description but are distinct strings, so a receiver registered
	 * for one never gets the other.
	 */
	public static final String XMPP_LOGIN_SUCCESS = "xmpp.login.success";//用于获取xmpp登陆状态
	public static final String XMPP_LOGIN_RESULT = "xmpp.login.result";//用于获取xmpp登陆状态
	
	public static final String XMPP_CONNECTING = "xmpp.connecting";//用于xmpp连接中状态
	public static final String XMPP_CONNECTION_CLOSED = "xmpp.connection.closed";//用于xmpp断开连接
	public static final String XMPP_CHAT_LISTNER_SUCCESS = "xmpp.chat.listener.success";//用于xmpp监听成功
	public static final String XMPP_GROUP_CHAT_LISTNER_SUCCESS = "xmpp.group.chat.listener.success";//用于xmpp群聊监听成功
	/**
	 * All XMPP status strings start with "xmpp." and are compared as whole strings, so
	 * "xmpp.connecting" and "xmpp.connection.closed" never match each other despite the shared
	 * prefix.
	 */
	public static final String XMPP_RECONNECT_SUCCESS = "xmpp.reconnect.success";//用于xmpp重新连接成功
}
