/*
 * Holds one ETKA service endpoint, an IP and a port, together with a display name and three flags:
 * connected, default and favorite. Equality and hashing use only the IP and port, so two items for
 * the same socket but with different names are the same entry. Its "ip:port" and "ip:port:name"
 * strings are the forms that the model writes to preferences.
 */
package com.obnefen.etkamobile.data.model.socket;

import com.obnefen.etkamobile.data.model.BaseItem;

public class EtkaServiceDataItem extends BaseItem {
  private String mIp;
  private Integer mPort;

  private boolean mIsConnected;
  private boolean mIsDefault;
  private boolean mIsFavorite;

  /**
   * The name goes to BaseItem with an empty second argument, and all three flags start false.
   */
  public EtkaServiceDataItem(String ip, Integer port, String name) {
    super(name, "", null, false);

    mIp = ip;
    mPort = port;
    mIsConnected = false;
    mIsDefault = false;
    mIsFavorite = false;
  }

  @Override
  public boolean equals(Object o) {
    // The name and flags are ignored here, which keeps equals consistent with hashCode.
    if (!(o instanceof EtkaServiceDataItem)) return false;
    EtkaServiceDataItem serviceDataItem = (EtkaServiceDataItem) o;
    String ip = serviceDataItem.mIp;
    int port = serviceDataItem.mPort;
    return mIp.equals(ip) && mPort == port;
  }

  @Override
  public int hashCode() {
    // Mixes the same two fields that equals compares, so items that differ only by name hash
    // alike.
    int result = 17;
    result = 37 * result + mIp.hashCode();
    result = 37 * result + mPort.hashCode();
    return result;
  }

  public String getSocketAsString() {
    return mIp + ":" + mPort;
  }
  /**
   * With no stored name this gives "ip:7654"; otherwise it appends ":" and the name, and the
   * model's parser splits on at most three parts to read it back.
   */
  public String getFullDataAsString() {
    if (super.getName() == null || super.getName().isEmpty()) {
      return mIp + ":" + mPort;
    }
    return mIp + ":" + mPort + ":" + getName();
  }

  @Override
  public String getName() {
    // A null or empty name falls back to the socket string, so this never returns null.
    if (super.getName() == null || super.getName().isEmpty()) {
      return getSocketAsString();
    }
    return super.getName();
  }

  public String getIp() {
    return mIp;
  }
  public void setIp(String ip) {
    mIp = ip;
  }

  public Integer getPort() {
    return mPort;
  }
  public void setPort(Integer port) {
    mPort = port;
  }

  public boolean isConnected() {
    return mIsConnected;
  }
  public boolean isDefault() {
    return mIsDefault;
  }
  public boolean isFavorite() {
    return mIsFavorite;
  }

  /**
   * The model calls these after a connect attempt succeeds or fails.
   */
  public void setConnected() {
    mIsConnected = true;
  }
  public void setDisconnected() {
    mIsConnected = false;
  }
  public void setAsDefault(boolean isDefault) {
    mIsDefault = isDefault;
  }
  public void setIsFavorite(boolean isFavorite) { mIsFavorite = isFavorite; }
}
