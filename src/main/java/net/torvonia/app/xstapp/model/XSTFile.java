/*
 * Stores file records for each account in the xstfile table and offers lookups by file id or by
 * row id, plus two helpers that create or update a record. findFile is the shared lookup. Both
 * findAndCreate methods reuse the current account's stored row for a file id when one exists,
 * overwrite selected fields and save. Fields they do not assign keep their stored values.
 */
package net.torvonia.app.xstapp.model;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.Model;

import net.torvonia.app.xstapp.XSTApp;

import org.json.JSONObject;

@Table(name = "xstfile")
public class XSTFile extends Model {
	
	public static final int STATE_GENERAL = 0;
	
	public static final int STATE_DLFAIL = 1;
	public static final int STATE_DLSUCCESSL = 2;
	public static final int STATE_DOWNLOADING = 3;
	
	public static final int FROM_MESSAGE = 1;
	
	/**
	 * fileid, owner, sourcetag and sourcetype form one unique group, so two rows may share a file
	 * id and owner when their source tag or source type differ.
	 */
	@Column(name = "fileid",uniqueGroups = {"file"})
	public String fileId;
	@Column(name = "owner",uniqueGroups = {"file"})
	public String owner;
	@Column(name = "filename")
	public String fileName;
	@Column(name = "filesize")
	public long fileSize;
	@Column(name = "fileprogress")
	public long fileProgress;
	@Column(name = "filetype")
	public String fileType;
	@Column(name = "fileurl")
	public String fileUrl;
	@Column(name = "displayname")
	public String displayName;
	@Column(name = "state")
	public int state;
	@Column(name = "ownnerid")
	public String ownnerID;
	@Column(name = "ownnertype")
	public String ownnerType;
	@Column(name = "createtime")
	public String createTime;
	@Column(name = "rawjson")
	public String rawJson;
	
	@Column(name = "filepath")
	public String filePath;
	
	@Column(name = "date")
	public long date;
	
	@Column(name = "issend")
	 public boolean issend;
	
	@Column(name = "sourcetag",uniqueGroups = {"file"})
	 public String sourceTag;
	
	@Column(name = "sourcetype",uniqueGroups = {"file"})
	 public int sourceType;
	

	@Nullable
	public static XSTFile findFile(@Nullable String fileId) {
		// A null or empty id returns null without touching the database.
		if (TextUtils.isEmpty(fileId)) {
			return null;
		}
		// Matches on file id and the current account only, ignoring source tag and type;
		// executeSingle yields one matching row or null.
		return new Select().from(XSTFile.class)
				.where("fileid = ? and owner = ?", fileId, XSTApp.instance.currentAccount)
				.executeSingle();
	}

	public static XSTFile findByDBId(long id) {
		return XSTFile.load(XSTFile.class, id);
	}

	public static XSTFile findAndCreateByJson(JSONObject data) {
		String fileGUID = data.optString("guid");
		XSTFile sqlFile = XSTFile.findFile(fileGUID);

		if (sqlFile == null) {
			sqlFile = new XSTFile();
		}

		sqlFile.owner = XSTApp.instance.currentAccount;
		sqlFile.fileId = fileGUID;
		sqlFile.fileName = data.optString("fileName");
		sqlFile.fileUrl = data.optString("fileUrl");
		sqlFile.fileType = data.optString("fileType");
		sqlFile.createTime = data.optString("createTime");
		sqlFile.ownnerID = data.optString("ownnerID");
		sqlFile.ownnerType = data.optString("ownnerType");
		sqlFile.displayName = sqlFile.fileName;
		// The JSON size is multiplied by 1024 and truncated, so 2.5 becomes 2560; a missing size
		// gives NaN, which casts to 0.
		sqlFile.fileSize = (long) (data.optDouble("fileSize") * 1024);
		sqlFile.rawJson = data.toString();

		// State, progress, file path and source fields are not set here, so an existing row keeps
		// its download state through this update.
		sqlFile.save();
		
		return sqlFile;
	}

	public static XSTFile findAndCreateByFileId(String fileId){
		XSTFile sqlFile = XSTFile.findFile(fileId);

		if (sqlFile == null) {
			sqlFile = new XSTFile();
		}

		sqlFile.owner = XSTApp.instance.currentAccount;
		sqlFile.fileId = fileId;
		// Unlike the JSON variant, this resets state and progress even on an existing row, which
		// restarts its download tracking.
		sqlFile.state = STATE_GENERAL;
		sqlFile.fileProgress = 0;
		sqlFile.save();
		return sqlFile;
	}
}
