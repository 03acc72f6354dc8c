package com.android.soulsense.modle;

/**
 * RxBus event: a card changed at a list position. type 1 cool, 2 sexy, 3 comment.
 */
public class CardWithPosition {
	private CardInfo cardInfo;
	private int position;
	private int type;

	public CardWithPosition(CardInfo cardInfo, int position, int type) {
		this.cardInfo = cardInfo;
		this.position = position;
		this.type = type;
	}

	public CardInfo getCardInfo() {
		return cardInfo;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
