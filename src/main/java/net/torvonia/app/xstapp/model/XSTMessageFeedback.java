/*
 * Records feedback on a message, such as a read receipt or a comment from one user, stored per
 * account, with a lookup that finds the single record for a message, user and feedback type.
 */
package net.torvonia.app.xstapp.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.Model;

import net.torvonia.app.xstapp.XSTApp;

@Table(name = "xstmessagefeedback")
public class XSTMessageFeedback extends Model {

    public static final int TYPE_READ = 1;
    public static final int TYPE_COMMENT = 2;

    /**
     * uuid, type, user id and owner form the unique group, so each user has at most one record per
     * feedback type per message for an account.
     */
    @Column(name = "uuid", uniqueGroups = {"fb"})
    public String uuid;
    @Column(name = "fbtype", uniqueGroups = {"fb"})
    public long type;
    @Column(name = "userid", uniqueGroups = {"fb"})
    public String userId;
    @Column(name = "comment")
    public String comment;
    @Column(name = "date")
    public long date;
    @Column(name = "owner",uniqueGroups = {"fb"})
    public String owner = XSTApp.instance.currentAccount;

    public static XSTMessageFeedback findByUUIDAndUser(String uuid, String userId, int fbtype) {
        return new Select().from(XSTMessageFeedback.class)
                .where("uuid = ? and userid = ? and fbtype = ? and owner=?", uuid, userId, fbtype,XSTApp.instance.currentAccount)
                .executeSingle();
    }

}
