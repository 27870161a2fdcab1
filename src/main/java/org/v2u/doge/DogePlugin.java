/*
 * Doge.install passes itself to install, so a plugin can configure that server.
 */
package org.v2u.doge;

public interface DogePlugin {
  void install(Doge<?> doge);
}
