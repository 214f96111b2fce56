package com.ixvetro.cert;

/**
 * An entity that can hold a certificate, such as the subject of an
 * X.509 certificate. X.509 certificates use an {@link X500Name} as
 * their holder.
 */
public interface Entity {
}
