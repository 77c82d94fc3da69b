/*
 * Collects the names of accounts of one type held by one user in an account dump. Each UserInfo
 * line turns matching on or off, depending on whether it carries this user's id. While matching is
 * on, Account lines of the wanted type add their names. The first other line after at least one
 * name returns true.
 */
package me.fenmedor.brevent.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

public class UserAccountParser implements DumpPipeReader.LineListener {

    private final int userId;
    private final String userInfoPrefix;
    private final String accountType;

    private Collection<String> names;
    private boolean matched;

    public UserAccountParser(int userId, String accountType) {
        this.userId = userId;
        this.accountType = accountType;
        // The trailing colon keeps user 1 from matching "UserInfo{10:".
        this.userInfoPrefix = "UserInfo{" + userId + ":";
        this.names = new ArrayList<>(2);
    }

    @Override
    public boolean onLine(String line) {
        if (line.contains("UserInfo{")) {
            matched = line.contains(userInfoPrefix);
        } else if (matched) {
            if (line.contains("Account {name=")) {
                String name = StringParser.substringBetween(line, "name=", ",");
                String type = StringParser.substringBetween(line, "type=", "}");
                // Objects.equals, so a line without a type matches only when accountType is null.
                if (Objects.equals(type, accountType)) {
                    names.add(name);
                }
            } else if (!names.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public Collection<String> getNames() {
        return names;
    }

}
