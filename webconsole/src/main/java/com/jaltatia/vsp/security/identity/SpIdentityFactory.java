/*
 * Declares a class whose only member is a private static logger.
 */
package com.jaltatia.vsp.security.identity;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

public class SpIdentityFactory
{
   private static final Logger logger = LoggerHelper.getLogger(SpIdentityFactory.class);
}
