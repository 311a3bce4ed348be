/*
 * Registers scanned documents and images per account, avoiding duplicates first by file path and
 * then by MD5 of the content. findAndCreateDoc creates and saves a row only when neither lookup
 * finds one, recording name, size and modification time from the file. findAll lists only rows
 * whose width and height are both positive. deleteBy_id removes both the file on disk and the row.
 */
package net.torvonia.app.xstapp.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.File;
import java.util.List;

import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.utils.FileHashUtils;

/**
 * 扫描的文档和图片
 */
@Table(name = "xstscandoc")
public class XSTScanDoc extends Model {

  @Column(name = "filePath")
  public String filePath;
  @Column(name = "fileName")
  public String fileName;
  @Column(name = "fileMD5")
  public String fileMD5;    //文件的md5
  @Column(name = "fileSize")
  public long fileSize;
  @Column(name = "createTime")
  public long createTime;
  @Column(name = "width")
  public int width;
  @Column(name = "height")
  public int height;

  @Column(name = "owner")
  public String owner = XSTApp.instance.currentAccount;

  /**
   * 查找当前是否有了fileMd5对应的doc
   */
  public static XSTScanDoc findAndCreateDoc(@NonNull String filePath,
                                            @Nullable String fileMd5) {
    // The path lookup comes first, so an already known file is never hashed again.
    XSTScanDoc scanDoc = findDocByPath(filePath); //文件存在的话 就不需要md5
    if (scanDoc != null) { //已存在
      return scanDoc;
    }
    File file = new File(filePath);
    // A missing file yields null, and nothing is saved.
    if (!file.exists()) {
      return null;
    }
    // The hash is computed only when the caller passes null or an empty MD5.
    if (TextUtils.isEmpty(fileMd5)) {
      fileMd5 = FileHashUtils.fileMd5(file);
    }
    // Identical content at a different path returns the existing row, which keeps its original
    // filePath.
    scanDoc = findDocByMD5(fileMd5);
    if (scanDoc != null) {
      return scanDoc;
    }
    // width and height stay 0 here, so findAll leaves this row out until positive dimensions are
    // set and saved.
    scanDoc = new XSTScanDoc();
    scanDoc.filePath = filePath;
    scanDoc.fileMD5 = fileMd5;
    //basic
    scanDoc.fileName = file.getName();
    scanDoc.fileSize = file.length();
    scanDoc.createTime = file.lastModified();//修改时间

    scanDoc.save();
    return scanDoc;

  }


  public static XSTScanDoc findDocByMD5(String md5) {
    String account = XSTApp.instance.currentAccount;
    return new Select()
      .from(XSTScanDoc.class)
      .where("owner = ? and fileMD5 = ?", account, md5)
      .executeSingle();
  }

  public static XSTScanDoc findDocByPath(String path) {
    String account = XSTApp.instance.currentAccount;
    return new Select()
      .from(XSTScanDoc.class)
      .where("owner = ? and filePath = ?", account, path)
      .executeSingle();
  }

  /**
   * Not filtered by owner.
   */
  public static XSTScanDoc findDocById(long _id) {
    return new Select()
      .from(XSTScanDoc.class)
      .where("id = ?", _id)
      .executeSingle();
  }

  /**
   * Newest createTime (file modification time) first.
   */
  public static List<XSTScanDoc> findAll() {
    String account = XSTApp.instance.currentAccount;
    return new Select()
      .from(XSTScanDoc.class)
      .where("owner = ? and width > 0 and height > 0", account)
      .orderBy("createTime DESC")
      .execute();
  }

  /**
   * Deletes the file on disk before the row. The boolean result of File.delete is not checked.
   */
  public static void deleteBy_id(long _id) {
    XSTScanDoc scannerDoc = findDocById(_id);
    // delete file and clear doc
    new File(scannerDoc.filePath).delete();
    scannerDoc.delete();
  }
}
