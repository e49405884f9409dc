package com.galvano.platform.common.policy.model;

public enum PolicyType {
	/**
	 * Fallback when the server's type string matches no other constant.
	 */
	NONE,
	SERVICE_AD,		// 만14세 이상 이용 약관
	SERVICE,		// 서비스 이용 약관(커뮤니티 이용 약관)
	PRIVACY,		// 개인 정보 취급 방침(개인 정보 수집 및 이용 동의)
	AD,				// 광고성 정보 및 위치정보 수신 동의
	NIGHT_PUSH,		// 야간 푸시 동의
	YOUTH_POLICY,   // 청소년 보호정책
}
