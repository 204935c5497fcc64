/*
 * Holds one drill problem as plain fields filled through package-private setters, with getters for
 * every field but the date, and sorts problems by the natural order of their date strings.
 */
package com.obtatix.drill;

/**
 * One what-to-discard problem. Problems are ordered by their id.
 */
class DrillItem implements Comparable<DrillItem>{
	private String date;
	private String round;
	private String seat;
	private int turn;
	private String dora;
	private int point;
	private String draw;
	private String[] hand;
	private String[] choice;
	private int answer;
	private String[] tile;
	private String[] comment;

	@Override
	public int compareTo(DrillItem another){
		// Uses String.compareTo, so the order is character by character, not numeric; a null date
		// on either item throws NullPointerException.
		return date.compareTo(another.date);
	}

	void setDate(String date){
		this.date=date;
	}

	String getRound(){
		return round;
	}

	void setRound(String round){
		this.round=round;
	}

	String getSeat(){
		return seat;
	}

	void setSeat(String seat){
		this.seat=seat;
	}

	int getTurn(){
		return turn;
	}

	void setTurn(int turn){
		this.turn=turn;
	}

	String getDora(){
		return dora;
	}

	void setDora(String dora){
		this.dora=dora;
	}

	int getPoint(){
		return point;
	}

	void setPoint(int point){
		this.point=point;
	}

	String getDraw(){
		return draw;
	}

	void setDraw(String draw){
		this.draw=draw;
	}

	String[] getHand(){
		return hand;
	}

	void setHand(String[] hand){
		// Keeps the caller's array itself, with no copy, so later changes to that array show
		// through getHand; the other array setters work the same way.
		this.hand=hand;
	}

	String[] getChoice(){
		return choice;
	}

	void setChoice(String[] choice){
		this.choice=choice;
	}

	int getAnswer(){
		return answer;
	}

	void setAnswer(int answer){
		this.answer=answer;
	}

	String[] getTile(){
		return tile;
	}

	void setTile(String[] tile){
		this.tile=tile;
	}

	String[] getComment(){
		return comment;
	}

	void setComment(String[] comment){
		this.comment=comment;
	}
}
