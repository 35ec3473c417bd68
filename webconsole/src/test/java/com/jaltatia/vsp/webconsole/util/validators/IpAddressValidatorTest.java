/*
 * Runs validateIPV6 over strings it must accept and strings it must reject, passing each string as
 * the assertion message so a failure names the input.
 */
package com.jaltatia.vsp.webconsole.util.validators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IpAddressValidatorTest {

    @Test
    public void validateIPV6AcceptsLiteralsOnly() {
        String[] valid = { "2001:db8:0:0:0:0:2:1", "2001:DB8::1", "::1", "::", "fe80::1/64",
                "::ffff:192.168.1.1" };
        // Rejected forms include a plain IPv4 address, a host:port pair and a bracketed literal.
        String[] invalid = { "", "192.168.1.1", "2001:db8::g1", "1:2:3:4:5:6:7:8:9", "1::2::3",
                "12345::1", "cafe:80", "host:80", "[::1]" };
        for (String ip : valid) {
            assertTrue(ip, IpAddressValidator.validateIPV6(ip));
        }
        for (String ip : invalid) {
            assertFalse(ip, IpAddressValidator.validateIPV6(ip));
        }
    }
}
