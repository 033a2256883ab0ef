package dnw.srvlic.zookeeper;

import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.LicInfoWithErrorCodeV2;

import org.apache.zookeeper.Watcher;

/**
 * Stand-in for the licence server's ZooKeeper client (the maker's library is not served). It
 * always refuses: every answer says that no licence is available, so no licence can be produced
 * through it. Its constructor does not throw.
 */
public class LicZooKeeper {
  private final String address;
  private final CompLicInfoV2.CompTypeV2 compType;

  public LicZooKeeper(String address, Watcher watcher, CompLicInfoV2.CompTypeV2 compType) {
    this.address = address;
    this.compType = compType;
  }

  public LicInfoWithErrorCodeV2 getLicense() {
    return new LicInfoWithErrorCodeV2("no " + compType + " licence at " + address
        + ": this licence client is a stand-in that refuses every licence");
  }

  public void close() {
  }
}
