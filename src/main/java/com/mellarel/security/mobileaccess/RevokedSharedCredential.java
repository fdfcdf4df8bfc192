/*
 * Holds a credential id together with the facility id it was revoked for, with equality and
 * hashing over both fields so instances can serve as set or map keys.
 */
package com.mellarel.security.mobileaccess;

import java.util.Objects;

class RevokedSharedCredential {
  private final String mCredentialId;
  private final int mRevokedFacilityId;

  RevokedSharedCredential(String credentialId, int revokedFacilityId) {
    mCredentialId = credentialId;
    mRevokedFacilityId = revokedFacilityId;
  }

  public String getCredentialId() {
    return mCredentialId;
  }

  public int getRevokedFacilityId() {
    return mRevokedFacilityId;
  }

  @Override
  public boolean equals(Object obj) {
    if(this == obj) {
      return true;
    }
    if(obj == null || getClass() != obj.getClass()) {
      return false;
    }
    RevokedSharedCredential other = (RevokedSharedCredential) obj;
    // A match needs the same class, an equal credential id and the same facility id; the id must
    // be non-null, since it is dereferenced here.
    return (mCredentialId.equals(other.mCredentialId) && mRevokedFacilityId == other.mRevokedFacilityId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mCredentialId, mRevokedFacilityId);
  }
}
