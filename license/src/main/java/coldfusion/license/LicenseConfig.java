/*
 * Mutable holder for license state: trial day counts, two property sets, the current edition,
 * status flags and three dates, with no logic linking them, so nothing here derives one field from
 * another or checks that flags and dates agree.
 */
package coldfusion.license;

import java.util.Calendar;
import java.util.Properties;

public class LicenseConfig {
  /**
   * Defaults to 30 and is not compared with trialDaysUsed here.
   */
  private int trialDays = 30;
  private int trialDaysUsed = 0;
  private Properties properties = null;
  private Properties extraProperties = null;

  private LicenseEdition edition = null;
  private boolean activated = false;
  private boolean trial = false;
  private boolean expired = false;
  private boolean upgraded = false;
  private Calendar installDate = null;
  private Calendar expiryDate = null;
  private Calendar lastCheckDate = null;

  public int getTrialDays()
  {
    return this.trialDays; } 
  public void setTrialDays(int trialDays) { this.trialDays = trialDays; }

  public int getTrialDaysUsed()
  {
    return this.trialDaysUsed; } 
  public void setTrialDaysUsed(int trialDaysUsed) { this.trialDaysUsed = trialDaysUsed; }

  public Properties getProperties()
  {
    return this.properties; } 
  /**
   * Copies the entries into a new Properties, so later changes to the argument are not seen, and a
   * null argument throws NullPointerException from putAll. The getter returns this copy itself, so
   * edits made through it change the stored state.
   */
  public void setProperties(Properties properties) { this.properties = new Properties(); this.properties.putAll(properties); }

  public Properties getExtraProperties()
  {
    return this.extraProperties; } 
  /**
   * Same copy rule as setProperties, kept separate from the main set.
   */
  public void setExtraProperties(Properties properties) { this.extraProperties = new Properties(); this.extraProperties.putAll(properties); }

  public LicenseEdition getEdition()
  {
    return this.edition; } 
  public void setEdition(LicenseEdition edition) { this.edition = edition; }

  public boolean isActivated()
  {
    return this.activated; } 
  public void setActivated(boolean activated) { this.activated = activated; }

  public boolean isTrial()
  {
    return this.trial; } 
  public void setTrial(boolean trial) { this.trial = trial; }

  public boolean isExpired()
  {
    return this.expired; } 
  public void setExpired(boolean expired) { this.expired = expired; }

  public boolean isUpgraded()
  {
    return this.upgraded; } 
  public void setUpgraded(boolean upgraded) { this.upgraded = upgraded; }

  public Calendar getInstallDate()
  {
    return this.installDate; } 
  /**
   * Calendars are stored by reference, so mutating one after setting it changes the stored date.
   */
  public void setInstallDate(Calendar installDate) { this.installDate = installDate; }

  public Calendar getExpiryDate()
  {
    return this.expiryDate; } 
  public void setExpiryDate(Calendar expiryDate) { this.expiryDate = expiryDate; }

  public Calendar getLastCheckDate()
  {
    return this.lastCheckDate; } 
  public void setLastCheckDate(Calendar lastCheckDate) { this.lastCheckDate = lastCheckDate; }
}
