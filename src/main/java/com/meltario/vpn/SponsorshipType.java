package com.meltario.vpn;

/**
 * Sponsorship category stored on VpnController through setSponsorshipType.
 */
public enum SponsorshipType {
	SPONSORED, NONSPONSORED, REIMBURSEMENT, NONREIMBURSEMENT;
}
