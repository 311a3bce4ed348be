/*
 * Converts between the app's XSTMessage records and NIM SDK IMMessage objects in both directions.
 * Outgoing messages are first filled from an XSTMessageSession by a build method. toIMMessage then
 * turns them into SDK messages, picking the SDK factory by messageType and writing dimensions,
 * thumbnail or hash data back onto the XSTMessage. Incoming SDK messages are read by
 * copyFromIMMessage, which chooses fields by SDK message type and creates or updates XSTFile
 * records for file messages. Cloud-file messages travel as custom attachments:
 * BaseAttachment.toJson writes a {"type", "data"} envelope, and AttachmentParser.parse reads it
 * back.
 */
package net.torvonia.app.xstapp.manager;

import android.text.TextUtils;
import android.util.Log;

import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.model.XSTFile;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.utils.FileHashUtils;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Has only static members and keeps no state of its own. Some methods save XSTFile or XSTMessage
 * records as a side effect, so calling them is not free of persistence.
 */
public class XSTMessageBuilder {

    /**
     * Attachment for cloud-file messages. Its type number must match the check in
     * AttachmentParser.parse and messageType XSTMessage.TYPE_FILE, or received messages will not round-trip.
     */
    public static class CustomAttachment extends BaseAttachment{

        /**
         * Raw text of the whole data object. toJsonObject re-emits exactly this text, so the
         * payload sent out is whatever JSON was read in or assigned here.
         */
        public String json;
        /**
         * Filled from the data object, but toJsonObject does not use it; serialization relies on
         * json alone.
         */
        public String guid;

        public CustomAttachment(){
            super(XSTMessage.TYPE_FILE);
        }

        @Override
        protected void readFields(JSONObject data) {
            // The whole object is kept rather than only known keys, so fields this class does not
            // model still survive a receive-and-forward round trip. optString yields an empty
            // string when "guid" is absent instead of throwing.
            json = data.toString();
            guid = data.optString("guid");

        }

        @Override
        protected JSONObject toJsonObject() {
            JSONObject json = new JSONObject();
            // If json is null or not valid JSON, the exception is printed and the empty object
            // created above is returned, so the message goes out with an empty data object.
            try {
                json = new JSONObject(this.json);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

    }



    /**
     * Reads the envelope written by toAttachmentJson and returns a typed attachment, or null when
     * it cannot.
     */
    public static class AttachmentParser implements MsgAttachmentParser{
        @Override
        public MsgAttachment parse(String json) {
            BaseAttachment attachment = null;
            try {
                JSONObject object = new JSONObject(json);
                // getInt and getJSONObject throw when "type" or "data" is missing. The empty catch
                // turns that into a null result. Any type other than TYPE_FILE also gives null,
                // because no attachment is created.
                int type = object.getInt("type");
                JSONObject data = object.getJSONObject("data");
                if(type == XSTMessage.TYPE_FILE){
                    attachment = new CustomAttachment();
                }
                if(attachment != null){
                    attachment.fromJson(data);
                }
            } catch (Exception e) {
            }
            return attachment;
        }

        /**
         * Wraps attachment data in the envelope parse expects. For example, TYPE_FILE with data
         * {"guid":"a"} becomes {"type":TYPE_FILE,"data":{"guid":"a"}}. When data is null, only
         * "type" is written, and parse would then reject that text because "data" is missing.
         */
        public static  String toAttachmentJson(int type, JSONObject data) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", type);
                if (data != null) {
                    json.put("data", data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json.toString();
        }

    }


    /**
     * Template for custom attachments: the base keeps the type number and the envelope format, and
     * subclasses supply only how the data object is read and written.
     */
    public static abstract class BaseAttachment implements MsgAttachment {

        protected int type;
        protected BaseAttachment(int type) {
            this.type = type;
        }

        protected abstract void  readFields(final JSONObject data);
        protected abstract JSONObject toJsonObject();
        /**
         * A null data object is skipped here, so readFields implementations never receive null.
         */
        public void fromJson(JSONObject data) {
            if (data != null) {
                readFields(data);
            }
        }
        @Override
        public String toJson(boolean send) {
            return AttachmentParser.toAttachmentJson(type, toJsonObject());
        }

    }



    /**
     * Dispatches on sessionType. A class session is built with the team helper and then relabeled,
     * because that helper always sets TYPE_GROUP. Any other session type returns null without
     * member info.
     */
    public static XSTMessage buildTextMessage(XSTMessageSession session, String text) {
        XSTMessage message = null;
        if (session.sessionType == XSTMessageSession.TYPE_SINGLE) {
            message = buildP2PTextMessage(session.sessionId, text, session.receiveType);
            message.setupMemberinfo(session.membersInfo);
        }
        else if (session.sessionType == XSTMessageSession.TYPE_GROUP) {
            message = buildTeamTextMessage(session.sessionId, text, session.receiveType);
            message.setupMemberinfo(session.membersInfo);
        }else if (session.sessionType == XSTMessageSession.TYPE_CLASS) {
            message = buildTeamTextMessage(session.sessionId, text, session.receiveType);
            // Without this line the message would keep TYPE_GROUP, and toIMMessage and later
            // lookups would treat it as an ordinary group.
            message.sessionType = XSTMessageSession.TYPE_CLASS;
            message.setupMemberinfo(session.membersInfo);
        }



        return message;
    }

    /**
     * Same dispatch as buildTextMessage, but an unknown session type returns null early. That lets
     * the single setupMemberinfo call below serve all three branches.
     */
    public static XSTMessage buildImageMessage(XSTMessageSession session, String filePath) {
        XSTMessage message = null;
        if (session.sessionType == XSTMessageSession.TYPE_SINGLE) {
            message = buildP2PImageMessage(session.sessionId, filePath, session.receiveType);
        }
        else if (session.sessionType == XSTMessageSession.TYPE_GROUP) {
            message = buildTeamImageMessage(session.sessionId, filePath, session.receiveType);
        }else if (session.sessionType == XSTMessageSession.TYPE_CLASS) {
            message = buildTeamImageMessage(session.sessionId, filePath, session.receiveType);
            message.sessionType = XSTMessageSession.TYPE_CLASS;
        }
        else {
            return null;
        }

        message.setupMemberinfo(session.membersInfo);

        return message;
    }



    /**
     * The session type is copied verbatim rather than split into single or team as in the text and
     * image builders. toIMMessage later passes audioLength to the SDK as the recording duration.
     */
    public static XSTMessage buildAudioMessage(XSTMessageSession session, String filePath, long audioLength) {

        XSTMessage message = new XSTMessage();
        message.isReceive = false;
        message.filePath = filePath;
        // Every builder here marks new outgoing messages with SEND_STATE_SEND and isReceive false.
        message.sendState = XSTMessage.SEND_STATE_SEND;
        message.receiveType = session.receiveType;
        message.messageType = XSTMessage.TYPE_AUDIO;
        message.sessionId = session.sessionId;
        message.sessionType = session.sessionType;
        message.audioLength = audioLength;
        message.setupMemberinfo(session.membersInfo);
        return message;
    }


    /**
     * Creates a message that refers to a cloud file.
     * @see #buildFileMessage(XSTMessageSession, File)
     * @see #buildFileMessageFromPath(XSTMessageSession, String)
     */
    public static XSTMessage buildCustomFileMessage(XSTMessageSession session, XSTFile file) {

        XSTMessage message = new XSTMessage();
        message.isReceive = false;
        message.sendState = XSTMessage.SEND_STATE_SEND;
        message.receiveType = session.receiveType;
        message.messageType = XSTMessage.TYPE_FILE;
        message.sessionId = session.sessionId;
        message.sessionType = session.sessionType;
        message.messageText = file.displayName;
        message.cloudFile = file.fileId;
        message.setupMemberinfo(session.membersInfo);

        return message;
    }

    /**
     * Records the local file as an XSTFile keyed by the MD5 of its content before the message is
     * built, so files with identical content share one record. The state is set to downloaded
     * because the file already exists on this device. The message itself carries only the path;
     * toIMMessage computes the MD5 again from the SDK attachment path.
     */
    public static XSTMessage buildFileMessageFromPath(XSTMessageSession session, String filePath) {
        File file = new File(filePath);
        XSTFile custom = XSTFile.findAndCreateByFileId(FileHashUtils.fileMd5(file));
        custom.filePath = filePath;
        custom.fileName = file.getName();
        custom.displayName = file.getName();
        custom.fileSize = file.length();
        custom.ownnerType = "3";
        custom.state = XSTFile.STATE_DLSUCCESSL;
        // Saved here, before the message exists, so the file record is present even if the message
        // is never sent.
        custom.save();
        return buildFileMessage(session, new File(filePath));
    }

    /**
     * Creates a NIM file message for a local file.
     */
    public static XSTMessage buildFileMessage(XSTMessageSession session, File file) {

        XSTMessage message = new XSTMessage();
        message.isReceive = false;
        message.sendState = XSTMessage.SEND_STATE_SEND;
        message.receiveType = session.receiveType;
        message.messageType = XSTMessage.TYPE_LOCAL_FILE;
        message.sessionId = session.sessionId;
        message.sessionType = session.sessionType;
        message.filePath = file.getAbsolutePath();
        message.setupMemberinfo(session.membersInfo);

        return message;
    }




    /**
     * Here audioLength holds the video duration; toIMMessage passes it, together with width and
     * height, to the SDK's video factory. messageText is set to an empty string, while the other
     * media builders leave it as is.
     */
    public static XSTMessage buildVideoMessage(XSTMessageSession session, String filePath, long audioLength, int width, int height) {

        XSTMessage message = new XSTMessage();
        message.isReceive = false;
        message.sendState = XSTMessage.SEND_STATE_SEND;
        message.filePath = filePath;
        message.receiveType = session.receiveType;
        message.messageType = XSTMessage.TYPE_VIDEO;
        message.sessionId = session.sessionId;
        message.sessionType = session.sessionType;
        message.messageText = "";
        message.imageWidth  = width;
        message.imageHeight = height;
        message.audioLength = audioLength;
        message.setupMemberinfo(session.membersInfo);
        return message;
    }

    /**
     * The four per-type helpers hardcode sessionType and do not set member info. Callers such as
     * buildTextMessage add both when needed.
     */
    public static XSTMessage buildP2PTextMessage(String sessionId, String text, int receiveType) {
        XSTMessage message = new XSTMessage();
        message.isReceive = false;
        message.sessionType = XSTMessageSession.TYPE_SINGLE;
        message.messageText = text;
        message.sendState = XSTMessage.SEND_STATE_SEND;
        message.sessionId = sessionId;
        message.receiveType = receiveType;
        message.messageType = XSTMessage.TYPE_TEXT;
        return message;
    }

    public static XSTMessage buildP2PImageMessage(String sessionId, String filePath, int receiveType) {
        XSTMessage message = new XSTMessage();
        message.isReceive = false;
        message.sessionType = XSTMessageSession.TYPE_SINGLE;
        message.filePath = filePath;
        message.sendState = XSTMessage.SEND_STATE_SEND;
        message.sessionId = sessionId;
        message.receiveType = receiveType;
        message.messageType = XSTMessage.TYPE_IMAGE;
        return message;
    }

    public static XSTMessage buildTeamTextMessage(String sessionId, String text, int receiveType) {
        XSTMessage message = new XSTMessage();
        message.isReceive = false;
        message.sessionType = XSTMessageSession.TYPE_GROUP;
        message.messageText = text;
        message.sendState = XSTMessage.SEND_STATE_SEND;
        message.sessionId = sessionId;
        message.receiveType = receiveType;
        message.messageType = XSTMessage.TYPE_TEXT;
        return message;
    }

    public static XSTMessage buildTeamImageMessage(String sessionId, String filePath, int receiveType) {
        XSTMessage message = new XSTMessage();
        message.isReceive = false;
        message.sessionType = XSTMessageSession.TYPE_GROUP;
        message.filePath = filePath;
        message.sendState = XSTMessage.SEND_STATE_SEND;
        message.sessionId = sessionId;
        message.receiveType = receiveType;
        message.messageType = XSTMessage.TYPE_IMAGE;
        return message;
    }

    /**
     * Maps single sessions to P2P and group or class sessions to Team; anything else stays None.
     * For image, video and local-file messages it also changes the given XSTMessage, and it saves
     * the video and local-file ones. The caller should therefore use the XSTMessage after this
     * call to see dimensions, thumbnail or hash.
     */
    public static  IMMessage toIMMessage(XSTMessage message) {

        Timber.d("buildIMMessage");

        IMMessage IMMessage = null;
        SessionTypeEnum sessionTypeEnum = SessionTypeEnum.None;
        if (message.sessionType == XSTMessageSession.TYPE_SINGLE) {
            sessionTypeEnum = SessionTypeEnum.P2P;
        }
        else if (message.sessionType == XSTMessageSession.TYPE_GROUP) {
            sessionTypeEnum = SessionTypeEnum.Team;
        }else if (message.sessionType == XSTMessageSession.TYPE_CLASS) {
            sessionTypeEnum = SessionTypeEnum.Team;
        }

        if (message.messageType == XSTMessage.TYPE_TEXT) {
            IMMessage = MessageBuilder.createTextMessage(message.sessionId, sessionTypeEnum, message.messageText);
            // The remote extension carries receiveType and messageType to receivers;
            // copyFromIMMessage reads messageType back from it for text messages.
            IMMessage.setRemoteExtension(new MessageManager.ExtensionBuilder().setReceiveType(message.receiveType).setMessageType(message.messageType).build());
        }
        else if (message.messageType == XSTMessage.TYPE_IMAGE) {
            IMMessage = MessageBuilder.createImageMessage(message.sessionId, sessionTypeEnum, new File(message.filePath));
            IMMessage.setRemoteExtension(new MessageManager.ExtensionBuilder().setReceiveType(message.receiveType).setMessageType(message.messageType).setText(message.messageText).build());
            // Width and height come from the attachment the SDK built from the image file and are
            // copied back onto the local message.
            ImageAttachment imageAttachment = (ImageAttachment) IMMessage.getAttachment();
            message.imageWidth = imageAttachment.getWidth();
            message.imageHeight = imageAttachment.getHeight();
        }
        else if (message.messageType == XSTMessage.TYPE_AUDIO) {
            IMMessage = MessageBuilder.createAudioMessage(message.sessionId, sessionTypeEnum, new File(message.filePath), message.audioLength);
            IMMessage.setRemoteExtension(new MessageManager.ExtensionBuilder().setReceiveType(message.receiveType).setMessageType(message.messageType).build());
        }
        else if (message.messageType == XSTMessage.TYPE_VIDEO) {
            Timber.d("XSTMessage.TYPE_VIDEO");
            IMMessage = MessageBuilder.createVideoMessage(message.sessionId, sessionTypeEnum, new File(message.filePath), message.audioLength, message.imageWidth, message.imageHeight, "");
            VideoAttachment videoAttachment = (VideoAttachment) IMMessage.getAttachment();
            // The thumbnail path the SDK assigned is stored on the message, and the save below
            // persists it before the message is sent.
            message.thumbnail = videoAttachment.getThumbPath();

            Timber.d("XSTMessageBuilder: %s   %s", videoAttachment.getPath(), videoAttachment.getThumbPath());
            message.save();
            IMMessage.setRemoteExtension(new MessageManager.ExtensionBuilder().setReceiveType(message.receiveType).setMessageType(message.messageType).build());

        }else if(message.messageType == XSTMessage.TYPE_FILE){
            // The cloud file's stored rawJson becomes the custom attachment body. On receipt,
            // copyFromIMMessage rebuilds an XSTFile from that same JSON.
            XSTFile xstFile = XSTFile.findFile(message.cloudFile);
            CustomAttachment customAttachment = new CustomAttachment();
            customAttachment.json = xstFile.rawJson;
            IMMessage = MessageBuilder.createCustomMessage(message.sessionId, sessionTypeEnum, customAttachment);
            // Custom messages have no text of their own, so a localized push string is set for
            // notifications.
            IMMessage.setPushContent(XSTApp.instance.getString(R.string.pushcontext_file));

            IMMessage.setRemoteExtension(new MessageManager.ExtensionBuilder().setReceiveType(message.receiveType).setMessageType(message.messageType).build());
        }else if(message.messageType == XSTMessage.TYPE_LOCAL_FILE){
            File file = new File(message.filePath);
            IMMessage = MessageBuilder.createFileMessage(message.sessionId, sessionTypeEnum, file, file.getName());
            final FileAttachment fileAttachment = (FileAttachment) IMMessage.getAttachment();
            // cloudFile becomes the MD5 of the file at the attachment path, and setMd5 sends that
            // hash along. Receivers then key their XSTFile by the same hash the sender used in
            // buildFileMessageFromPath. No remote extension is set, so receivers recognize this
            // message by its SDK file type.
            message.cloudFile = FileHashUtils.fileMd5(new File(fileAttachment.getPath()));
            message.fileUrl = fileAttachment.getUrl();
            fileAttachment.setMd5(message.cloudFile);
            message.save();
        }

        else {
            // Any other messageType is sent as plain text carrying messageText, while the
            // extension still records the original messageType.
            IMMessage = MessageBuilder.createTextMessage(message.sessionId, sessionTypeEnum, message.messageText);
            IMMessage.setRemoteExtension(new MessageManager.ExtensionBuilder().setReceiveType(message.receiveType).setMessageType(message.messageType).build());

        }
        return IMMessage;
    }

    /**
     * Copies identity, time, sender and session, then type-specific fields chosen by SDK message
     * type. isReceive, sendState and receiveType are not set here. An SDK type outside these
     * branches leaves messageType unchanged.
     */
    public static void copyFromIMMessage(XSTMessage localMessage, IMMessage IMMessage) {

        localMessage.uuid = IMMessage.getUuid(); // 全局唯一id

        localMessage.date = IMMessage.getTime();
        localMessage.fromUser = IMMessage.getFromAccount();
        localMessage.sessionId = IMMessage.getSessionId();

        if (IMMessage.getMsgType() == MsgTypeEnum.text) {
            localMessage.messageText = IMMessage.getContent();
            MessageManager.RemoteExtension extension = new MessageManager.RemoteExtension(IMMessage.getRemoteExtension());
            // Text messages take their app type from the extension, so messages sent through the
            // text fallback in toIMMessage keep their original messageType.
            localMessage.messageType = extension.getMessageType();
        }
        else if (IMMessage.getMsgType() == MsgTypeEnum.image) {
            ImageAttachment attachment = (ImageAttachment) IMMessage.getAttachment();
            localMessage.fileUrl = attachment.getUrl();
            localMessage.thumbnail = attachment.getThumbPath();
            Log.d("kamilog", "t:" + localMessage.thumbnail);
            localMessage.messageType = XSTMessage.TYPE_IMAGE;
            localMessage.imageHeight  = attachment.getHeight();
            localMessage.imageWidth  = attachment.getWidth();
            MessageManager.RemoteExtension extension = new MessageManager.RemoteExtension(IMMessage.getRemoteExtension());
            // The image caption comes from the extension text, mirroring setText in toIMMessage.
            localMessage.messageText = extension.getText();

        }else if (IMMessage.getMsgType() == MsgTypeEnum.audio) {
            AudioAttachment attachment = (AudioAttachment) IMMessage.getAttachment();
            localMessage.fileUrl = attachment.getUrl();
            localMessage.audioLength = attachment.getDuration();
            localMessage.messageType = XSTMessage.TYPE_AUDIO;

        }
        else if (IMMessage.getMsgType() == MsgTypeEnum.video) {
            VideoAttachment attachment = (VideoAttachment) IMMessage.getAttachment();
            localMessage.fileUrl = attachment.getUrl();
            localMessage.thumbnail = attachment.getThumbPath();
            // The video duration goes into audioLength, the same field the outgoing path uses.
            localMessage.audioLength = attachment.getDuration();
            localMessage.imageHeight  = attachment.getHeight();
            localMessage.imageWidth  = attachment.getWidth();
            localMessage.messageType = XSTMessage.TYPE_VIDEO;

        }else if (IMMessage.getMsgType() == MsgTypeEnum.file) {
            final FileAttachment attachment = (FileAttachment) IMMessage.getAttachment();
            localMessage.fileUrl = attachment.getUrl();
            localMessage.cloudFile = attachment.getMd5();
            localMessage.messageType = XSTMessage.TYPE_LOCAL_FILE;
            // The MD5 is the preferred XSTFile key, with the URL as fallback. For example, an
            // attachment with an empty MD5 and URL U is stored under U, and cloudFile ends up as
            // that record's fileId.
            String fileIdentifier = attachment.getMd5();
            if(TextUtils.isEmpty(fileIdentifier)){
                fileIdentifier = attachment.getUrl();
            }
            XSTFile xstFile = XSTFile.findAndCreateByFileId(fileIdentifier);
            xstFile.displayName = attachment.getDisplayName();
            xstFile.fileUrl = localMessage.fileUrl;
            xstFile.fileName = attachment.getDisplayName();
            xstFile.fileSize = attachment.getSize();
            xstFile.ownnerType = "3";
            xstFile.save();
            // Overwrites the MD5 assigned above so that cloudFile always names the XSTFile record
            // that was actually saved.
            localMessage.cloudFile = xstFile.fileId;
        }
        else if (IMMessage.getMsgType() == MsgTypeEnum.custom) {
            // Only attachments produced by AttachmentParser are handled; other custom attachments
            // leave the message type unchanged.
            if(IMMessage.getAttachment() instanceof CustomAttachment){
                CustomAttachment attachment = (CustomAttachment) IMMessage.getAttachment();
                XSTFile xstFile = null;
                try {
                    xstFile = XSTFile.findAndCreateByJson(new JSONObject(attachment.json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                localMessage.messageType = XSTMessage.TYPE_FILE;
                localMessage.cloudFile = xstFile.fileId;
                // The file's display name becomes the message text, so message lists can show the
                // file name.
                localMessage.messageText = xstFile.displayName;
            }

        }

    }

}
