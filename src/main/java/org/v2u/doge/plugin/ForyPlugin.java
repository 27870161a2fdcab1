/*
 * Plugin that registers a ForyAdapter on the Doge instance at install time, passing through
 * whether Fory requires class registration.
 */
package org.v2u.doge.plugin;

import org.v2u.doge.Doge;
import org.v2u.doge.DogePlugin;
import org.v2u.doge.adapter.ForyAdapter;

public class ForyPlugin implements DogePlugin {
  private final boolean requireClassRegistration;
  
  public ForyPlugin(boolean requireClassRegistration) {
    this.requireClassRegistration = requireClassRegistration;
  }
  
  @Override
  public void install(Doge<?> doge) {
    doge.addAdapter(new ForyAdapter(requireClassRegistration));
  }
}
