/*
 * Persists demo-login credentials through the encrypted list storage. Each credential maps to a
 * field list of username, password, remember flag and login-type code, and back. storeUser
 * replaces the whole list with the one given user and drops the password when the store-password
 * setting is off.
 */
package atws.shared.persistent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import login.UserCredentialsForDemoEmail;

public class DemoUsersStorage extends EncryptedStorage<UserCredentialsForDemoEmail> {

    public DemoUsersStorage() {
        super("");
    }

    /**
     * Ignores its argument and always returns the same constant.
     */
    @Override
    public String deriveKey(String deviceEncodedValue) {
        return "DemoUsersStorage";
    }

    /**
     * Fields are read by position, and any missing trailing field becomes null. For example, a
     * two-field list yields remember=false and a login type looked up from a null code.
     */
    @Override
    public UserCredentialsForDemoEmail fromFields(List<String> fields) {
        int index = 0;
        String username = fields.size() > index ? fields.get(index) : null;
        index++;
        String password = fields.size() > index ? fields.get(index) : null;
        index++;
        String rememberPassword = fields.size() > index ? fields.get(index) : null;
        index++;
        String emailLoginType = fields.size() > index ? fields.get(index) : null;
        // The remember flag is true only when the third field parses as true; a null or any other
        // text gives false.
        return new UserCredentialsForDemoEmail(username, password, null, rememberPassword != null && Boolean.parseBoolean(rememberPassword), UserCredentialsForDemoEmail.UserEmailLoginType.findByCode(emailLoginType));
    }

    @Override
    public List<String> toFields(UserCredentialsForDemoEmail item) {
        ArrayList<String> fields = new ArrayList<String>(Arrays.asList(item.getUsername(), item.getPassword(), Boolean.toString(item.getSavedFlag()), item.getLoginType().code()));
        return fields;
    }

    /**
     * Returns false only for a null user; otherwise the list is emptied and the one user is added.
     */
    public boolean storeUser(UserCredentialsForDemoEmail user) {
        if (user == null) {
            return false;
        }
        List<UserCredentialsForDemoEmail> users = getItems();
        users.clear();
        // if the option is off, the password is not persisted here
        users.add(!TwsPersistentSettings.instance.isStoreDemoPwd()
                ? new UserCredentialsForDemoEmail(user.getUsername(), null, null, user.getSavedFlag())
                : user);
        return true;
    }

    /**
     * Find demo secret[password] by demo username
     */
    public String findDemoSecret(String demoUsername) {
        // A null username never matches, and the first user with an equal name decides the result,
        // which is null when there is no match.
        for (UserCredentialsForDemoEmail user : getItems()) {
            if (demoUsername != null && demoUsername.equals(user.getUsername())) {
                return user.getPassword();
            }
        }
        return null;
    }

    public List<UserCredentialsForDemoEmail> getUsers() {
        return getItems();
    }

    public void setUsers(List<UserCredentialsForDemoEmail> users) {
        setItems(users);
    }
}
