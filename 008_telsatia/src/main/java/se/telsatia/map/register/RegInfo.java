package se.telsatia.map.register;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTCreationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

import se.telsatia.map.InitClass;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.extclass.ExtClassLoader;

public class RegInfo
{
    public static class Item
    {
        public ExtClassLoader.LicenseLibrary library;
        public LicenseType type;
        public long expired;

        public Item(ExtClassLoader.LicenseLibrary library, LicenseType type, long expired)
        {
            this.library = library;
            this.type = type;
            this.expired = expired;
        }

        @Override
        public String toString()
        {
            return library+" "+type+" "+expired;
        }
    }

    public enum LicenseRange
    {
        SINGLE,
        GROUP,
        SITE
    }

    public enum LicenseType
    {
        COMMERCIAL,//full license
        RESEARCH,
        EDUCATION, //Education version
        TRIAL,     //Trial
        FREE,      //Free version
        NONE
    }

    public enum LicenseFeature
    {
        Geo(0),
        Record(1),
        CoreScanner(2),
        Application(100),
        HySpexRecorder(4420),
        Industrial(11112),;
        public final int code;
        LicenseFeature(int code)
        {
              this.code = code;
        }

        public static LicenseFeature fromString(String value)
        {
            if(StringUtils.isNumeric(value))
            {
                return fromCode(Integer.parseInt(value));
            }

            for (LicenseFeature feature : LicenseFeature.values())
            {
                if (feature.toString().equalsIgnoreCase(value))
                {
                    return feature;
                }
            }

            return null;
        }

        public static LicenseFeature fromCode(int code)
        {
            for (LicenseFeature feature : LicenseFeature.values())
            {
                if (feature.code == code)
                {
                    return feature;
                }
            }

            return null;
        }

        public int getCode() {
            return code;
        }
    }

    public boolean professional = false;
    public int ID;
    public int LID;

    public String ipmask = null;
    public String claim = "1 of 1";

    public String serialUAC = null;
    public String serialUDC = null;
    public String serialUFC = null;
    public String serialUMC = null;

    public String maxBreezeVersionStr = null;
    public boolean isPerpetual = false;
    public boolean isFloating = false;
    public boolean isArchived = false;

    public long created;
    public String version;
    public String company = null;
    public String name = null;

    public String email = null;
    public byte range;
    public List<Item> libLicenses = new ArrayList<>();
    public List<LicenseFeature> features = new ArrayList<>();

    public String signature;
    public String regtext = "";
    public String regtextWithSignature = "";
    public long TimeStamp = 0L;

    private boolean isprotected = false;
    private boolean demolicense = false;
    int pos;

    public RegInfo()
    {

    }

    public RegInfo(File file)
    {
        if (file.exists())
        {
            byte[] buffer = new byte[(int) file.length()];
            try (FileInputStream fis = new FileInputStream(file))
            {
                fis.read(buffer); //read file into bytes[]
                parse(new String(buffer));
            }
            catch (IOException e)
            {
                //Do nothing!
            }
            catch (RegKeyParserException e)
            {
                JOptionPane.showConfirmDialog(null, e.getMessage() + "\nContact license@vendor.example for assistance", "Corrupt license file", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null);
            }
        }
    }

    public RegInfo(String str) throws RegKeyParserException
    {
        parse(str);
    }

    private void parse(String str) throws RegKeyParserException
    {   String line;

        if(Base64.isBase64(str))
        {   str = new String(Base64.decodeBase64(str));
        }
        try
        {
            pos = 0;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            while ((line = readLine(str)) != null)
            {   if(licenseStart(line))
                {   break;
                }
            }
            addRegText(line);
            addRegText(line = readLine(str)); //Subsribe
            getRowColumn(line, 0, false);

            while (true)
            {
                //Header
                if(line.startsWith("Created"))
                {   String ret = getRowColumn(line, 1, true);
                    if(!ret.isEmpty())
                    {   created = sdf.parse(ret).getTime();
                    }
                }
                else if(line.startsWith("TimeStamp"))
                {   TimeStamp = Long.parseLong(getRowColumn(line, 1, true));
                }
                //User
                else if(line.startsWith("ID"))
                {   ID = NiceDataFormat.toNumberInt(getRowColumn(line, 1, true));
                }
                else if(line.startsWith("LID")||line.startsWith("LicenseID"))
                {   LID = NiceDataFormat.toNumberInt(getRowColumn(line, 1, true));
                }
                //Subsribe
                else if(line.startsWith("LicenseClaim"))
                {   claim = getRowColumn(line, 1, true);
                }
                else if(line.startsWith("Company"))
                {   company = getRowColumn(line, 1, true);
                }
                else if(line.startsWith("MaxBreezeVersion"))
                {   maxBreezeVersionStr = getRowColumn(line, 1, true);
                }
                else if(line.startsWith("IsPerpetual"))
                {   isPerpetual = Boolean.parseBoolean(getRowColumn(line, 1, true));
                }
                else if(line.startsWith("IsFloating"))
                {   isFloating = Boolean.parseBoolean(getRowColumn(line, 1, true));
                }
                else if(line.startsWith("IsArchived"))
                {   isArchived = Boolean.parseBoolean(getRowColumn(line, 1, true));
                }
                else if(line.startsWith("Name"))
                {   name = getRowColumn(line, 1, true);
                }
                else if(line.startsWith("Email"))
                {   email = getRowColumn(line, 1, true);
                }
                else if(line.startsWith("Range"))
                {   getRowColumn(line, 1, true);
                }
                else if(line.startsWith("License"))
                {   String licensestr =  getRowColumn(line, 1, true);
                    professional = licensestr.equals("Professional");
                }
                else if(line.startsWith("Feature"))
                {   String f =  getRowColumn(line, 1, true);
                    if(!StringUtils.isEmpty(f))
                    {   String[] datas = f.split(";");
                        features = Arrays.stream(datas)
                                .map(LicenseFeature::fromString)
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList());
                    }
                }
                else if(line.startsWith("Version"))
                {   version = getRowColumn(line, 1, true);
                }
                else if(line.startsWith("Domain"))  //IP-address or domain
                {   ipmask = getRowColumn(line, 1, true);
                }
                else if(line.startsWith("UAC"))     //MAC+IP+dongle+file
                {   serialUAC = getRowColumn(line, 1, true);
                }
                else if(line.startsWith("UDC"))     //dongle
                {   serialUDC = getRowColumn(line, 1, true);
                }
                else if(line.startsWith("UFC"))     //file
                {   serialUFC = getRowColumn(line, 1, true);
                }
                else if(line.startsWith("UMC"))     //MAC address
                {   serialUMC = getRowColumn(line, 1, true);
                }
                addRegText(line = readLine(str));

                if(line.equals("-----------------------------"))
                {   break;
                }
            }

            //now read library licenses(until the Signature row)
            addRegText(line = readLine(str)); //Main
            addRegText(line = readLine(str));
            while (!containsText(line, "Signature"))
            {
                String library = getRowColumn(line, 0, false);
                String type = getRowColumn(line, 1, false);
                String expiredSuccess = getRowColumn(line, 2, false);
                long exp = 0L;
                if(!expiredSuccess.isEmpty())
                {   exp = sdf.parse(expiredSuccess).getTime();
                }

                try
                {
                    addLicense(ExtClassLoader.LicenseLibrary.valueOf(library), LicenseType.valueOf(type), exp);
                }
                catch (IllegalArgumentException e)
                {
                    Logg.info("License library ("+library+") or type ("+type+") not supported");
                }

                addRegText(line = readLine(str));
            }
            signature = readLine(str);
            if(containsText(signature, "DO NOT EDIT"))
            {   addRegText(signature);
                signature = "";
            }
            else
            {   regtextWithSignature += signature+"\n";
                addRegText(readLine(str));//last line
            }
            setProtected(true);
        }
        catch (ParseException ex)
        {throw new RegKeyParserException();
        }
    }

    private void addRegText(String str)
    {   regtext += str;
        regtextWithSignature += str+"\n";
    }

    //Return the token at the given column, optionally joined with the rest of the line
    private static String getRowColumn(String line, int num, boolean last)
    {
        StringTokenizer st = new StringTokenizer(line);
        String ret = null;
        for (int i = 0; i <= num; i++)
        {
            if (st.hasMoreTokens())
            {
                ret = st.nextToken();
            }
            else
            {
                return "";
            }
        }
        if(last)
        {
            while (st.hasMoreTokens())
            {
                ret += " " + st.nextToken();
            }
        }
        return ret;
    }

    //Read a line and stop when the tag is found
    private String readLine(String str) throws RegKeyParserException {
        int tagPos = 0;
        final String tag = "<br>";
        StringBuilder ret = new StringBuilder(30);

        if (pos >= str.length()) {
            throw new RegKeyParserException("License error: no more lines to read");
        }

        while (pos < str.length()) {
            //Checking if readLine has come across "<br>"
            if (str.charAt(pos) == tag.charAt(tagPos))
            {
                tagPos++;
                if (tagPos == tag.length())
                {
                    pos++;
                    //Remove the "<br>" that has been read
                    return ret.substring(0, (ret.length() - (tag.length() - 1)));
                }
            }
            else
            {
                tagPos = 0;
            }

            if (str.charAt(pos) != '\r') // Ignore carriage return (\r)
            {
                if (str.charAt(pos) == '\n') // If newline (\n), return current line if it's not empty
                {
                    if (!ret.isEmpty()) {
                        pos++;
                        return ret.toString();
                    }
                }
                else
                {
                    // Append the character to the current line
                    ret.append(str.charAt(pos));
                }
            }

            // Move to the next character
            pos++;
        }
        return ret.toString();
    }


    private boolean licenseStart(String line)
    {
        return containsText(line, "#### Evince License File ####") || containsText(line, "#### Telsatia License File ####");
    }

    private boolean containsText(String line, String tag)
    {   return line!=null&&tag!=null&&line.contains(tag);
    }

    public void save(File file)
    {
        try
        {
            File f = File.createTempFile("license", "key", file.getParentFile());
            Files.writeString(f.toPath(), Base64.encodeBase64String(regtextWithSignature.getBytes()));
            if(!file.exists() || file.delete())
            {   if(!f.renameTo(file))
                {   Logg.warn("Failed to move license key file");
                }
            }
        }
        catch(IOException ex)
        {
            JOptionPane.showConfirmDialog(null, "The license.key file could not be created, please check that it is not open or write protected.", "Can't create license.key", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null);
        }
    }

    public boolean addLicense(ExtClassLoader.LicenseLibrary library, LicenseType type, long expired)
    {
        if(!isprotected)
        {
            libLicenses.add(new Item(library, type, expired));

            //Enable the features tied to libraries that have not expired
            if(library.equals(ExtClassLoader.LicenseLibrary.BREEZE) && !hasLibraryExpired(ExtClassLoader.LicenseLibrary.BREEZE))
            {
                features.add(LicenseFeature.Application);
            }

            if(library.equals(ExtClassLoader.LicenseLibrary.BREEZEAPI) && !hasLibraryExpired(ExtClassLoader.LicenseLibrary.BREEZEAPI))
            {
                features.add(LicenseFeature.Industrial);
            }
            return true;
        }
        return false;
    }

    public String getCompany()
    {   return company;
    }

    public static boolean isApplicationFeature()
    {
        return isFeatureActiveStatic(LicenseFeature.Application);
    }

    public static boolean isGeoFeature()
    {
        return isFeatureActiveStatic(LicenseFeature.Application) && isFeatureActiveStatic(LicenseFeature.Geo);
    }

    public static boolean isRecordFeature()
    {
        return isFeatureActiveStatic(LicenseFeature.Record) || isFeatureActiveStatic(LicenseFeature.HySpexRecorder);
    }

    public static void disableFeature(LicenseFeature feature)
    {
        RegisterKeyManager.getRegInfo().features.remove(feature);
    }

    public static void addFeature(LicenseFeature feature)
    {
        RegisterKeyManager.getRegInfo().features.add(feature);
    }

    public static boolean isFeatureActiveStatic(LicenseFeature feature)
    {
        return RegisterKeyManager.getRegInfo().isFeatureActive(feature);
    }

    public boolean isFeatureActive(LicenseFeature feature)
    {
        return features.contains(feature);
    }

    public boolean hasLicense(UpdateHelper.Product product)
    {   boolean ret;
        switch(product)
        {   case Breeze:
            case SpectralViewer:
                ret = isRecordFeature() || hasItem(ExtClassLoader.LicenseLibrary.BREEZE);
                break;

            case BreezeRuntimeClient:
            case BreezeRuntime:
            case BreezeRuntimeDemo:
                ret = hasItem(ExtClassLoader.LicenseLibrary.BREEZE) || hasItem(ExtClassLoader.LicenseLibrary.BREEZEAPI);
                break;

            default:
                ret = hasItem(ExtClassLoader.LicenseLibrary.EVINCE);
                break;
        }
        return ret;
    }

    //Number of whole days the user has left
    //Returns 0 if expired
    //Does not consider demo status,
    public int getDaysLeft(ExtClassLoader.LicenseLibrary library)
    {   Item item = getItem(library);
        if(null!=item)
        {   long diff = item.expired-System.currentTimeMillis();
            if(diff<0)
            {   return 0;
            }
            return (int)(diff/(1000 * 60 * 60 * 24));
        }
        return 0;
    }

    //Number of whole days the user has left
    //Returns 0 if expired
    //Does not consider demo status,
    public int getDaysLeftEvince()
    {
        return getDaysLeft(ExtClassLoader.LicenseLibrary.EVINCE);
    }

    public int getDaysUntilExpireEvince()
    {
        return getDaysUntilExpire(ExtClassLoader.LicenseLibrary.EVINCE);
    }

    public int getDaysUntilExpire(UpdateHelper.Product product)
    {   int ret;
        switch(product)
        { case Breeze:
                ret = getDaysUntilExpire(ExtClassLoader.LicenseLibrary.BREEZE);
                break;

            case BreezeRuntimeClient:
            case BreezeRuntime:
            case BreezeRuntimeDemo:
                ret = Math.max(getDaysUntilExpire(ExtClassLoader.LicenseLibrary.BREEZE), getDaysUntilExpire(ExtClassLoader.LicenseLibrary.BREEZEAPI));
                break;

            default:
                ret = getDaysUntilExpire(ExtClassLoader.LicenseLibrary.EVINCE);
        }
        return ret;
    }

    //Number of days to expire from now, rounded up
    //First day is 1, second 2, n
    //Does not consider demo status,
    public int getDaysUntilExpire(ExtClassLoader.LicenseLibrary library)
    {
        Item item = getItem(library);

        if(null!=item)
        {
            double expiration = (item.expired-System.currentTimeMillis())/1000.0d/3600/24;
            return (int)Math.ceil(expiration);
        }
        return 0;
    }

    public Item getEvinceLicense()
    {
        return getItem(ExtClassLoader.LicenseLibrary.EVINCE);
    }

    public Item getItem(ExtClassLoader.LicenseLibrary library)
    {   for(Item item:libLicenses)
        {   if(item.library==library)
            {   return item;
            }
        }
        return null;
    }

    public boolean hasItem(ExtClassLoader.LicenseLibrary library)
    {   return null!=getItem(library);
    }

    public String getName()
    {
        return name;
    }

    public boolean hasAllLibrariesExpired(boolean checkTrial)
    {   for(Item item:libLicenses)
        {   //Ignore free license and check id the others are expired/valid
            if(!hasLibraryExpired(item.library))
            {   if(checkTrial||item.type!=LicenseType.FREE)
                {   return false;
                }
            }
        }
        return true;
    }

    public boolean hasLibraryExpired(ExtClassLoader.LicenseLibrary library)
    {
        if(demolicense)
        {   return false;
        }
        Item item = getItem(library);

        if(null!=item) //ok
        {   return System.currentTimeMillis()>item.expired;
        }
        return true; //Fail, nothing is free
    }

    public boolean isLicenseTooOld()
    {   if(created>0)
        {   SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            try
            {   Date ref = sdf.parse("20150101");
                Date licenseCreation = new Date(created);
                return ref.after(licenseCreation);
            }
            catch (ParseException e)
            {   //Do nothing
            }
        }
        return false;
    }

    public boolean hasLicenseExpired()
    {
        if(isRecordFeature())
        {
            return false;
        }

        return hasAllLibrariesExpired(true);
    }

    public boolean isDemoLicense()
    {
        return demolicense;
    }

    public boolean isEvinceExpired()
    {
        return hasLibraryExpired(ExtClassLoader.LicenseLibrary.EVINCE);
    }

    public boolean isProfessional()
    {
        return professional;
    }

    public boolean isProtected()
    {
        return isprotected;
    }

    public boolean isTrialLicense()
    {
        Item item = getItem(ExtClassLoader.LicenseLibrary.EVINCE);
        return null!=item&&item.type == LicenseType.TRIAL;
    }

    //ex: 10.*.*.*
    //ex: 111.222.*.*
    public boolean matchIp()
    {   if(ipmask==null||ipmask.equals("*")||ipmask.isEmpty())
        {   return true;
        }

        final String ip = UniqueIdManager.getIpNumber();
        if(ip==null)
        {   return false;
        }

        for (int i = 0; i < ipmask.length(); i++)
        {
            if(ipmask.charAt(i)=='*')
            {   return true;
            }
            else if(i>=ip.length()||ipmask.charAt(i)!=ip.charAt(i))
            {   return false;
            }
        }
        return true;
    }

    public boolean matchSerial()
    {
        if(serialUAC!=null)
        {   return UniqueIdManager.matchAllSerial(serialUAC);
        }

        if(serialUDC != null)
        {   final String serial = UniqueIdManager.getHardwareSerial((byte)1);
            if(!serialUDC.equals(serial))
            {   return false;
            }
        }

        if(serialUFC!=null)
        {   String[] s = UniqueIdManager.getFileNumber();
            if(!serialUFC.equals(s[0]))
            {   return false;
            }
        }

        if(serialUMC != null)
        {   final String mac = UniqueIdManager.getMacAddress();
            if(!serialUMC.equals(mac))
            {   return false;
            }
        }
        return true;
    }

    public boolean isUnbound()
    {   return coalesce(serialUAC, serialUDC, serialUFC, serialUMC)==null;
    }

    private static String coalesce(String ... values)
    {   for (String value : values)
        {   if(value!=null)
            {   return value;
            }
        }
        return null;
    }

    public String getActiveSerial()
    {   if(serialUAC!=null)
            return serialUAC;

        else if(serialUDC != null)
            return serialUDC;

        else if(serialUFC!=null)
            return serialUFC;

        else if(serialUMC != null)
            return serialUMC;

        else
            return UniqueIdManager.getDeviceId();
    }

    public boolean matchVersionDates()
    {   Date version = InitClass.getLastVersionDate();
        if(version!=null)
        {   long minute24Hours = System.currentTimeMillis()+1000*60*60*24;
            if((version.getTime()-minute24Hours)<0)
            {   //the version date is before 24 hours from now
                return true;
            }
        }
        return false;
    }

    public void setDemoLicense()
    {   demolicense=true;
        features.add(LicenseFeature.Application);
    }

    public void setProtected(boolean isprot)
    {   isprotected = isprot;
    }

    public static String getPassiveClaimToken(RegInfo regInfo, String uac)
    {
        try
        {
            String KEY = "JWT_SIGNING_KEY_PLACEHOLDER";
            Algorithm algorithm = Algorithm.HMAC256(KEY);

            JWTCreator.Builder builder = JWT.create();
            builder.withIssuer("Breeze");
            builder.withExpiresAt(Date.from(Instant.now().plus(48, ChronoUnit.HOURS)));
            builder.withClaim("uid", (regInfo.ID==0 && regInfo.isFeatureActive(LicenseFeature.HySpexRecorder)) ? LicenseFeature.HySpexRecorder.getCode() : regInfo.ID);
            builder.withClaim("lid", regInfo.LID);
            builder.withClaim("uac", uac);
            return   builder.sign(algorithm);
        }
        catch (JWTCreationException exception)
        {
           return null;
        }
    }
}
