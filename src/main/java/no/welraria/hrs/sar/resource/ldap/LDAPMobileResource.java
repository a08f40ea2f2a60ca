/*
 * Holds a mobile resource's attributes as plain fields read and written through accessors. Setting
 * the position string also derives scaled integer latitude and longitude plus county and
 * municipality through Location and RegionHelp. equals and hashCode cover the same fields, all
 * instance fields except mmsi and listset, and need dn, ou and uniqueidentifier to be non-null.
 * createResource first loads the shared attribute-to-fact-id map and then builds a Resource from
 * the unique identifier.
 */
package no.welraria.hrs.sar.resource.ldap;

import java.util.HashMap;

import no.welraria.geo.Location;
import no.welraria.giscore.util.RegionHelp;
import no.welraria.hrs.sar.model.Resource;
import no.welraria.hrs.sar.tools.Const;
import no.welraria.tools.FileUtils;
import no.welraria.tools.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LDAPMobileResource {

    /**
     * Per-instance flag guarding the load in getList; the map itself is static, so each new
     * instance reads the file again on its first createResource call and puts the same keys back.
     */
    private boolean listset=false;

    /**
     * Lower-cased attribute name (a tripple's "first") to lower-cased fact id ("third"), the
     * opposite direction to the map in StaticResourceListBuilder.
     */
    private static final HashMap<String,String> attributeFactMap= new HashMap<String,String>();

    Integer mmsi=null;

    /**
     * dn, ou and uniqueidentifier are dereferenced without null checks in equals and hashCode, so
     * they must be set before either is called.
     */
    String dn=null;

    String mobile=null;

    String directtelephonenumber=null;

    /**
     * Static, so it is shared by all instances and takes no part in equals or hashCode.
     */
    static final String objectclass="SARmobileResource, SARresource, SARorganizationalUnit, organizationalUnit, top";

    String sarcategory=null;

    String facsimiletelephonenumber=null;

    String ou=null;

    String parentOu=null;

    String mail=null;

    String telephonenumber=null;

    String sarcallsign=null;

    String uniqueidentifier=null;

    /**
     * Position text parsed by Location.convertPosition; only setSarposition writes it, and that
     * also updates latitude, longitude, st and l.
     */
    String sarposition=null;

    /**
     * Longitude in units of 1e-7 degrees.
     */
    Integer longitude=null;
    /**
     * Latitude in units of 1e-7 degrees.
     */
    Integer latitude=null;

    String alerttelephonenumber=null;

    /**
     * County derived from the position.
     */
    String st=null;
    /**
     * Municipality derived from the position.
     */
    String l=null;

    String sarsymboltype=null;

    String sarstatus=null;


    private void getList() {
        if(!listset) {
            // Set before the file is read, so this instance does not retry the load even if
            // reading fails.
            listset=true;
            Element aNode = FileUtils.getXmlDocFromFile( Const.ADM_RESOURCE_FACT_MAP_FILE ).getDocumentElement();
            NodeList factlistNodes = aNode.getElementsByTagName( "tripple" );
            for( int i = 0; i < factlistNodes.getLength(); i++ ) {
                Element lElem = (Element)factlistNodes.item( i );
                // Keys and values are lower-cased, so lookups must use lower-case names; a
                // repeated attribute name keeps the last tripple's fact id.
                attributeFactMap.put(lElem.getAttribute( "first" ).toLowerCase(), lElem.getAttribute( "third" ).toLowerCase());
            }
        }

    }

    public String getDn() {
        return dn;
    }

    public void setDn( String dn ) {
        this.dn = dn;
    }

    public String getSarcallsign() {
        return sarcallsign;
    }

    public void setSarcallsign( String sarcallsign ) {
        this.sarcallsign = sarcallsign;
    }

    public String getUniqueidentifier() {
        return uniqueidentifier;
    }

    public void setUniqueidentifier( String uniqueidentifier ) {
        this.uniqueidentifier = uniqueidentifier;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile( String mobile ) {
        this.mobile = mobile;
    }

    public String getDirecttelephonenumber() {
        return directtelephonenumber;
    }

    public void setDirecttelephonenumber( String directtelephonenumber ) {
        this.directtelephonenumber = directtelephonenumber;
    }

    public String getFacsimiletelephonenumber() {
        return facsimiletelephonenumber;
    }

    public void setFacsimiletelephonenumber( String facsimiletelephonenumber ) {
        this.facsimiletelephonenumber = facsimiletelephonenumber;
    }

    public String getOu() {
        return ou;
    }

    public void setOu( String ou ) {
        this.ou = ou;
    }

    public String getParentOu() {
        return parentOu;
    }

    public void setParentOu( String parentOu ) {
        this.parentOu = parentOu;
    }

    public String getMail() {
        return mail;
    }

    public void setMail( String mail ) {
        this.mail = mail;
    }

    public String getTelephonenumber() {
        return telephonenumber;
    }

    public void setTelephonenumber( String telephonenumber ) {
        this.telephonenumber = telephonenumber;
    }

    public String getSarposition() {
      return sarposition;
    }

    public void setSarposition( String sarposition ) {
        this.sarposition = sarposition;
        double latVal=Double.NaN;
        double longVal=Double.NaN;
        try {
            double[] poss = new double[2];
            // Fills poss with latitude at index 0 and longitude at index 1; an exception here
            // reaches the outer catch, which clears sarposition and every derived field.
            Location.convertPosition(sarposition, poss);
            latVal = poss[0];
            longVal = poss[1];
            try {
                // A NaN coordinate returns early with the new sarposition kept, while latitude,
                // longitude, st and l still hold the values from the previous position.
                if(Double.isNaN(longVal) || Double.isNaN(latVal)) {
                    return;
                }
                // Scales degrees by 1e7 and truncates toward zero: 59.5 becomes 595000000, -10.25
                // becomes -102500000 and -0.00000019 becomes -1; 180 degrees gives 1800000000,
                // inside int range.
                latitude=new Integer((int)(1e7*latVal));
                longitude=new Integer((int)(1e7*longVal));

                // RegionHelp takes longitude first, then latitude, the reverse of the poss layout.
                st = RegionHelp.getInstance().getCounty( longVal, latVal );
                l = RegionHelp.getInstance().getMunicipal( longVal, latVal );

            } catch (Exception e) {
                Log.warning("Unable to update additional position information");
            }
        } catch (Exception e) {
            Log.warning("Unable to update position");
            this.sarposition = null;
            this.latitude = null;
            this.longitude = null;
            this.st = null;
            this.l = null;
        }

    }


    /**
     * No setters exist for latitude, longitude, st and l; they change only through setSarposition.
     */
    public Integer getLongitude() {
        return longitude;
    }

    public Integer getLatitude() {
        return latitude;
    }

    public String getSarstatus() {
        return sarstatus;
    }

    public void setSarstatus( String sarstatus ) {
        this.sarstatus = sarstatus;
    }

    public String getAlerttelephonenumber() {
        return alerttelephonenumber;
    }

    public void setAlerttelephonenumber( String alerttelephonenumber ) {
        this.alerttelephonenumber = alerttelephonenumber;
    }


    public String getSt() {
        return st;
    }


    public String getL() {
        return l;
    }

    public String getSarsymboltype() {
        return sarsymboltype;
    }

    public void setSarsymboltype( String sarsymboltype ) {
        this.sarsymboltype = sarsymboltype;
    }


    public void setSarcategory( String sarcategory ) {
        this.sarcategory = sarcategory;
    }

    public String getSarcategory() {
        return sarcategory;
    }

    @Override
    public boolean equals( final Object o ) {
        if( this == o ) return true;
        // instanceof is also false for a null argument, so null returns false here.
        if( !(o instanceof LDAPMobileResource) ) return false;

        final LDAPMobileResource ldapMobileResource = (LDAPMobileResource)o;

        if( alerttelephonenumber != null ? !alerttelephonenumber.equals( ldapMobileResource.alerttelephonenumber ) : ldapMobileResource.alerttelephonenumber != null )
            return false;
        if( directtelephonenumber != null ? !directtelephonenumber.equals( ldapMobileResource.directtelephonenumber ) : ldapMobileResource.directtelephonenumber != null )
            return false;
        // this.dn must be non-null; a null dn on the other object only makes the result false.
        if( !dn.equals( ldapMobileResource.dn ) ) return false;
        if( facsimiletelephonenumber != null ? !facsimiletelephonenumber.equals( ldapMobileResource.facsimiletelephonenumber ) : ldapMobileResource.facsimiletelephonenumber != null )
            return false;
        if( l != null ? !l.equals( ldapMobileResource.l ) : ldapMobileResource.l != null ) return false;
        if( latitude != null ? !latitude.equals( ldapMobileResource.latitude ) : ldapMobileResource.latitude != null )
            return false;
        if( longitude != null ? !longitude.equals( ldapMobileResource.longitude ) : ldapMobileResource.longitude != null )
            return false;
        if( mail != null ? !mail.equals( ldapMobileResource.mail ) : ldapMobileResource.mail != null ) return false;
        if( mobile != null ? !mobile.equals( ldapMobileResource.mobile ) : ldapMobileResource.mobile != null )
            return false;
        if( !ou.equals( ldapMobileResource.ou ) ) return false;
        if( parentOu != null ? !parentOu.equals( ldapMobileResource.parentOu ) : ldapMobileResource.parentOu != null )
            return false;
        if( sarcallsign != null ? !sarcallsign.equals( ldapMobileResource.sarcallsign ) : ldapMobileResource.sarcallsign != null )
            return false;
        if( sarcategory != null ? !sarcategory.equals( ldapMobileResource.sarcategory ) : ldapMobileResource.sarcategory != null )
            return false;
        if( sarposition != null ? !sarposition.equals( ldapMobileResource.sarposition ) : ldapMobileResource.sarposition != null )
            return false;
        if( sarstatus != null ? !sarstatus.equals( ldapMobileResource.sarstatus ) : ldapMobileResource.sarstatus != null )
            return false;
        if( sarsymboltype != null ? !sarsymboltype.equals( ldapMobileResource.sarsymboltype ) : ldapMobileResource.sarsymboltype != null )
            return false;
        if( st != null ? !st.equals( ldapMobileResource.st ) : ldapMobileResource.st != null ) return false;
        if( telephonenumber != null ? !telephonenumber.equals( ldapMobileResource.telephonenumber ) : ldapMobileResource.telephonenumber != null )
            return false;
        if( !uniqueidentifier.equals( ldapMobileResource.uniqueidentifier ) ) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Starts from dn and folds in each field with multiplier 29, covering the same fields
        // equals compares so equal objects hash alike; a null dn, uniqueidentifier or ou throws
        // NullPointerException.
        int result = dn.hashCode();
        result = 29 * result + (sarcallsign != null ? sarcallsign.hashCode() : 0);
        result = 29 * result + uniqueidentifier.hashCode();
        result = 29 * result + (mobile != null ? mobile.hashCode() : 0);
        result = 29 * result + (directtelephonenumber != null ? directtelephonenumber.hashCode() : 0);
        result = 29 * result + (facsimiletelephonenumber != null ? facsimiletelephonenumber.hashCode() : 0);
        result = 29 * result + ou.hashCode();
        result = 29 * result + (parentOu != null ? parentOu.hashCode() : 0);
        result = 29 * result + (mail != null ? mail.hashCode() : 0);
        result = 29 * result + (telephonenumber != null ? telephonenumber.hashCode() : 0);
        result = 29 * result + (sarposition != null ? sarposition.hashCode() : 0);
        result = 29 * result + (longitude != null ? longitude.hashCode() : 0);
        result = 29 * result + (latitude != null ? latitude.hashCode() : 0);
        result = 29 * result + (sarstatus != null ? sarstatus.hashCode() : 0);
        result = 29 * result + (alerttelephonenumber != null ? alerttelephonenumber.hashCode() : 0);
        result = 29 * result + (st != null ? st.hashCode() : 0);
        result = 29 * result + (l != null ? l.hashCode() : 0);
        result = 29 * result + (sarsymboltype != null ? sarsymboltype.hashCode() : 0);
        result = 29 * result + (sarcategory != null ? sarcategory.hashCode() : 0);
        return result;
    }

    /**
     * Loads the shared fact map before building the Resource, passing the literal "test" first,
     * the uniqueidentifier as second and third argument, and the current time in milliseconds
     * last; no other field is passed.
     */
    public Resource createResource() {
        getList();
        Resource res = new Resource("test",getUniqueidentifier(), getUniqueidentifier(), System.currentTimeMillis() );

        return res;
    }

}
