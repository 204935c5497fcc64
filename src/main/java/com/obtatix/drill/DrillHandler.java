/*
 * Builds DrillItem objects from drill XML through SAX callbacks. startElement begins a new item at
 * each drill tag and records which 1-based choice or comment slot is open. characters collects
 * text into a builder that every start tag clears. endElement stores that text into the current
 * item by tag name, and on drill's end adds the item to a sorted set. One handler can parse
 * several files in turn, merging all items, and getList returns them as a new list in set order.
 */
package com.obtatix.drill;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class DrillHandler extends DefaultHandler{
	/**
	 * TreeSet keeps items in DrillItem's natural order and does not add an item that compares
	 * equal to one already held.
	 */
	private SortedSet<DrillItem> list=new TreeSet<DrillItem>();
	private StringBuilder builder=new StringBuilder();
	private DrillItem drill;
	/**
	 * Zero-based slot of the open choice or comment, e.g. id="2" gives 1.
	 */
	private int id;
	private String[] choice;
	private String[] comment;
	private String[] tile;
	
	List<DrillItem> getList(){
		return new ArrayList<DrillItem>(list);
	}

	@Override
	public void startElement(String uri,String localName,String qName,Attributes attri) throws SAXException {
		if(qName.equals("drill")){
			drill=new DrillItem();
			drill.setDate(attri.getValue("id"));
			choice=new String[3];
			comment=new String[3];
			tile=new String[3];
		}
		if(qName.equals("choice")){
			id=Integer.parseInt(attri.getValue("id"))-1;
		}else if(qName.equals("comment")){
			id=Integer.parseInt(attri.getValue("id"))-1;
			// The tile attribute's first character is dropped and the rest kept as the tile code.
			tile[id]=attri.getValue("tile").substring(1);
		}
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri,String localName,String qName) throws SAXException {
		if(qName.equals("drill")){
			drill.setChoice(choice);
			drill.setTile(tile);
			drill.setComment(comment);
			list.add(drill);
		}else if(qName.equals("round")){
			drill.setRound(builder.toString());
		}else if(qName.equals("seat")){
			drill.setSeat(builder.toString());
		}else if(qName.equals("turn")){
			drill.setTurn(Integer.parseInt(builder.toString()));
		}else if(qName.equals("dora")){
			drill.setDora(builder.substring(1));
		}else if(qName.equals("point")){
			drill.setPoint(Integer.parseInt(builder.toString()));
		}else if(qName.equals("draw")){
			drill.setDraw(builder.substring(1));
		}else if(qName.equals("hand")){
			String[] hand=new String[13];
			for(int i=0;i<hand.length;i++){
				// Text is read as 13 three-character groups keeping the last two of each: group i
				// gives characters i*3+1 and i*3+2, so group 0 is 1-2 and group 12 is 37-38.
				hand[i]=builder.substring(i*3+1, i*3+3);
			}
			drill.setHand(hand);
		}else if(qName.equals("choice")){
			choice[id]=builder.toString().substring(1);
		}else if(qName.equals("answer")){
			drill.setAnswer(Integer.parseInt(builder.toString()));
		}else if(qName.equals("comment")){
			comment[id]=builder.toString();
		}else if(qName.equals("round")){
			drill.setRound(builder.toString());
		}
	}

	@Override
	public void characters(char[] ch,int start,int length) {
		builder.append(ch, start, length);
	}
}
