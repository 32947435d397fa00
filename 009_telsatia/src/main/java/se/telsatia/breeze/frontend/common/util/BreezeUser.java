/*
 * A user account that is read from and written to a DOM "user" element: username, first name, last
 * name and role come from attributes, and the password hash comes from the element's text. Each
 * role holds a fixed set of AccessRight values that hasAccess checks.
 */
package se.telsatia.breeze.frontend.common.util;

import java.util.EnumSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BreezeUser {

    private String username;
    private String passwordHash;
    private String firstName;
    private String lastName;
    private Role role;

    /**
     * Throws IllegalArgumentException when the username attribute is absent; the other attributes
     * may be null.
     */
    public BreezeUser(Node userDomNode) {
        this.username = XmlParserHelper.getAttribute(userDomNode, "username");
        if( this.username == null )
            throw new IllegalArgumentException("Username is mandatory for BreezeUser");
        this.firstName = XmlParserHelper.getAttribute(userDomNode, "firstname");
        this.lastName = XmlParserHelper.getAttribute(userDomNode, "lastname");
        String rawRole = XmlParserHelper.getAttribute(userDomNode, "role");
        this.role = Role.parse(rawRole);
        this.passwordHash = userDomNode.getTextContent();
    }

    public boolean isAdmin() {
        return role == Role.Administrator;
    }

    @Override
    public String toString() {
        // Example: firstName "Kim" and lastName null gives "Kim"; when both names are null or
        // blank the username is shown.
        if( (firstName != null && !firstName.isBlank()) ||
                (lastName != null && !lastName.isBlank()) ) {
            return ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
        }
        return username;
    }

    public enum Role {
        /**
         * Administrator holds every AccessRight value and Recorder holds none.
         */
        Administrator(EnumSet.allOf(BreezeUserManager.AccessRight.class)),
        Expert(EnumSet.of(
                BreezeUserManager.AccessRight.CanDelete,
                BreezeUserManager.AccessRight.CanModel,
                BreezeUserManager.AccessRight.AnalyseTree,
                BreezeUserManager.AccessRight.Settings,
                BreezeUserManager.AccessRight.ModifyMeasurements)),
        Recorder(Set.of());

        private final Set<BreezeUserManager.AccessRight> rights;

        Role(Set<BreezeUserManager.AccessRight> rights) {
            this.rights = rights;
        }

        public boolean hasAccess(BreezeUserManager.AccessRight right) {
            return rights.contains(right);
        }

        /**
         * Matching ignores case; null or an unknown name falls back to Administrator.
         */
        public static Role parse(String rawRole) {
            for(Role role : Role.values()) {
                if( role.name().equalsIgnoreCase(rawRole) ) return role;
            }
            return Administrator;
        }

    }

    public void save(Element targetParent) {
        Element user = XmlParserHelper.addElement(targetParent, "user");
        user.setAttribute("username", username);
        user.setAttribute("firstname", firstName);
        user.setAttribute("lastname", lastName);
        user.setAttribute("role", role.name());
        // Written as CDATA, which the constructor reads back through getTextContent.
        XmlParserHelper.addCDATA(user, new String(passwordHash));
    }

    public boolean hasAccess(BreezeUserManager.AccessRight right) {
        // A user built with the no-arg constructor has no role and is refused every right.
        return role != null && role.hasAccess(right);
    }

}
