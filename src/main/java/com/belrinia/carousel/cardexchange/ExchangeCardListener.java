/*
 * Callbacks that each receive an RPRippleUser: exchanging, requesting an exchange, accepting,
 * showing more, and showing skills.
 */
package com.belrinia.carousel.cardexchange;

import com.belrinia.model.RPRippleUser;

public interface ExchangeCardListener {
	void exchangeCard(RPRippleUser rippleCard);
	void sendExchangeRequest(RPRippleUser rippleCard);
	void acceptCard(RPRippleUser rippleCard);

	void showMore(RPRippleUser rippleCard);

	void showSkills(RPRippleUser rippleCard);
}
