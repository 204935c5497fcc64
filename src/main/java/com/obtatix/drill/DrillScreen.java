/*
 * Runs the drill quiz. A worker thread parses the drill assets, loads or builds the question order
 * and results, then shows the first question. update draws the header and hand, then three choices
 * in QUESTION and ANSWER or three comments in COMMENT. onTouch moves QUESTION to ANSWER to
 * COMMENT, and the next-drill button goes back to QUESTION. cursor indexes both index, which holds
 * list positions, and result, which holds 0 unanswered, 1 right or 2 wrong per slot; save writes
 * them on pause.
 */
package com.obtatix.drill;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.obtatix.android.GameBitmap;
import com.obtatix.android.GameButton;
import com.obtatix.android.GameScreen;
import com.obtatix.android.TouchListner.Event;
import com.obtatix.mahjong.Hora;
import com.obtatix.mgp.R;
import com.obtatix.premium.PremiumButton;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

class DrillScreen extends GameScreen{
	/**
	 * Box i spans x 235+260i to 479+260i and y 350 to 630, leaving a 16-pixel gap; drawing and
	 * getSelection use the same bounds.
	 */
	private static final int CHOICE_X=280-45;
	private static final int CHOICE_Y=350;
	private static final int CHOICE_SIZE=280-20;
	
	private enum State{
		INIT,QUESTION,ANSWER,COMMENT
	};
	
	private static final String filename="drill.sav";
	/**
	 * volatile because the worker thread sets QUESTION while other threads read it; INIT makes
	 * update draw only the loading text.
	 */
	private volatile State state=State.INIT;
	private List<DrillItem> list;
	private DrillItem drill;
	private int max;
	private byte[] result;
	private int[] index;
	private int cursor;
	private int sel;
	private Drill context;
	private GameBitmap gameBitmap;
	private Bitmap title;
	private Bitmap right;
	private Bitmap wrong;
	private Bitmap[] tile;
	private GameButton button;
	private Typeface kanji;
	
	public DrillScreen(Drill context) {
		super(context);
		this.context=context;
		
    	gameBitmap=new GameBitmap(context);
    	title=gameBitmap.loadBitmap(R.drawable.moriyama,600,100,Config.RGB_565);
    	right=gameBitmap.loadBitmap(R.drawable.right,90,90,Config.ARGB_4444);
    	wrong=gameBitmap.loadBitmap(R.drawable.wrong,90,90,Config.ARGB_4444);
    	
    	Bitmap ppv=gameBitmap.loadBitmap(R.drawable.ppv, 830, 460,Config.ARGB_8888);
    	tile=new Bitmap[34];
    	for(int i=0;i<tile.length;i++){
    		// The sheet is cut into 34 cells of 83x115, ten per row: tile 23 comes from column 3,
    		// row 2, at x 249, y 230.
    		tile[i]=gameBitmap.createBitmap(ppv, i%10*83,i/10*115,83,115);
    	}
    	gameBitmap.recycle(ppv);
    	
		// If the font can't be loaded, kanji stays null, which Paint treats as the default
		// typeface.
		try{
			kanji=Typeface.createFromAsset(context.getAssets(),"font/DF-PopMix-W4.ttc");
		}catch(RuntimeException e){
		}

	   	PremiumButton.setTypeface(kanji);

   		button=new PremiumButton(context.getResources().getString(R.string.next_drill),1060,10,1);
   		button.setOnPushedListner(new GameButton.OnPushedListner(){
			public void onPushed(GameButton sender) {
				nextDrill2();
			}
   		});
   		
    	// Parsing, loading and the first nextDrill run in this order on one worker; shutdown lets
    	// that task finish, then ends the thread.
    	ExecutorService executor = Executors.newSingleThreadExecutor();
    	executor.execute(new Runnable(){
			public void run() {
				readDrill();
		    	load();
		    	nextDrill();
			}
    	});
    	executor.shutdown();
	}

	private void nextDrill2(){
		// For unregistered users the cursor never advances (see onTouch), and this button sends
		// them to registration instead.
		if(context.isRegistered()){
			nextDrill();
		}else{
			context.register();
		}
	}
	
	private void nextDrill(){
		// drill is set first, so update never sees a question without it.
		drill=list.get(index[cursor]);
		state=State.QUESTION;
		sel=-1;
		// The button is added only on entering COMMENT, so each new question hides it again.
		removeButton(button);
		doDraw();
	}
		
	private void readDrill(){
		DrillHandler handler=new DrillHandler();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = null;
		try{
			saxParser = factory.newSAXParser();
		}catch(ParserConfigurationException e){
			e.printStackTrace();
		}catch(SAXException e){
			e.printStackTrace();
		}

		if(saxParser!=null){
			InputStream in=null;
			try{
				// Every file under the drill asset folder goes through the same handler, so all
				// items merge into one sorted list.
				for(String file:context.getAssets().list("drill")){
					in=context.getAssets().open("drill/"+file);
	            	try{
						saxParser.parse(in,handler);
					}catch(SAXException e){
						e.printStackTrace();
					}
					in.close();
				}
			}catch(IOException e){
				e.printStackTrace();
			}finally{
				if(in!=null)try{in.close();}catch(IOException e){}
			}
		}
		
		list=handler.getList();
		max=list.size();
	}

	private synchronized void load(){
		result=new byte[max];
		index=new int[max];
		
		boolean isRead=false;
		DataInputStream in=null;
		try{
			// Layout, read in the same order save writes it: a short cursor, max result bytes,
			// then max shorts of question order.
			in=new DataInputStream(context.openFileInput(filename));
	    	cursor=in.readShort();
			in.read(result);
			for(int i=0;i<max;i++){
				index[i]=in.readShort();
	    	}
			isRead=true;
		}catch(FileNotFoundException e){
		}catch(IOException e){
		}finally{
			if(in!=null)try{in.close();}catch(IOException e){}
		}
		
		// A missing or short file starts over in a fresh order.
		if(!isRead){
			cursor=0;
			result=new byte[max];
			List<Integer> l=new ArrayList<Integer>();
	    	for(int i=0;i<max;i++)l.add(i);
	    	Collections.shuffle(l);
	    	for(int i=0;i<max;i++){
	    		index[i]=l.get(i);
	    	}
		}
	}
	
	private synchronized void save(){
		// result is null until load runs, so a pause before the worker reaches load writes no
		// file.
		if(result==null)return;
		
		DataOutputStream out=null;
		try{
			out=new DataOutputStream(context.openFileOutput(filename,Context.MODE_PRIVATE));
	    	out.writeShort(cursor);
	    	out.write(result);
	    	for(int i=0;i<max;i++){
	    		out.writeShort(index[i]);
	    	}
		}catch(FileNotFoundException e){
		}catch(IOException e){
		}finally{
			if(out!=null)try{out.close();}catch(IOException e){}
		}
	}

    @Override
    protected void onPause(){
    	super.onPause();
    	save();
    }
    
    @Override
    public void dispose(){
    	gameBitmap.dispose();
    }

    @Override
	public synchronized void update(Bitmap bitmap){
		Resources resources=context.getResources();
        Canvas c=new Canvas(bitmap);
        Paint paint=new Paint();
        
        c.drawRGB(255, 255, 255);
        c.drawBitmap(title, 0, 0, paint);
        paint.setAntiAlias(true);
        paint.setTypeface(kanji);
        
        paint.setColor(Color.rgb(224,224,224));
        c.drawRect(600,0,1200,100,paint);
        paint.setTextSize(50);
        paint.setColor(Color.BLACK);
        
        if(state!=State.INIT){
        	String ratio=String.format(resources.getString(R.string.correct)+" %.1f%%",getRatio());
        	c.drawText(ratio,650,65,paint);
        	String seat=drill.getSeat()+resources.getString(R.string.house);
        	
        	paint.setTextSize(40);
        	String s=seat+"  "+drill.getRound()+resources.getString(R.string.round)+"  ";
        	s+=drill.getTurn()+resources.getString(R.string.junme)+"  ";
        	s+=resources.getString(R.string.point)+" "+String.format("%,5d",drill.getPoint())+resources.getString(R.string.ten);
        	s+="  "+resources.getStringArray(R.array.yaku_name)[Hora.Yaku.YDORA.code()];
        	c.drawText(s,50,170,paint);
			
        	c.drawBitmap(tile[getCode(drill.getDora())],null,new Rect(880,122,922,180),paint);
			for(int i=0;i<13;i++){
	        	// Hand tiles step 75 pixels while each bitmap is 83 wide, so neighbours overlap by
	        	// 8.
	        	c.drawBitmap(tile[getCode(drill.getHand()[i])],50+i*75,190,paint);
			}
        	c.drawBitmap(tile[getCode(drill.getDraw())],1045,190,paint);
			
			switch(state){
			case QUESTION:
			case ANSWER:
				for(int i=0;i<3;i++){
		        	paint.setColor(i==sel?Color.rgb(190,244,177):Color.rgb(223,250,217));
		        	c.drawRoundRect(new RectF(CHOICE_X+i*CHOICE_SIZE,CHOICE_Y,CHOICE_X+(i+1)*CHOICE_SIZE-16,CHOICE_Y+280),10,10,paint);
		        	c.drawBitmap(tile[getCode(drill.getChoice()[i])],CHOICE_X+CHOICE_SIZE/2+i*CHOICE_SIZE-46,CHOICE_Y+28,paint);
		        	// Answers are 1-based, hence the comparison with i+1.
		        	if(state==State.ANSWER)
		        		c.drawBitmap(drill.getAnswer()==i+1?right:wrong,CHOICE_X+CHOICE_SIZE/2+i*CHOICE_SIZE-53,CHOICE_Y+160, paint);
				}
				break;
			case COMMENT:
				int y[]={390,550,640};
				for(int i=0;i<3;i++){
		        	paint.setColor(Color.rgb(223,250,217));
		        	// Boxes start 36 above each text baseline; the first is 156 tall for a longer
		        	// comment, the others 86.
		        	c.drawRoundRect(new RectF(30,y[i]-36,1170,y[i]-36+(i==0?156:86)),10,10,paint);
		        	paint.setColor(Color.BLACK);
					paint.setTextSize(30);
		        	c.drawBitmap(tile[getCode(drill.getTile()[i])],null,new Rect(50,y[i]-24,92,y[i]-24+58),paint);
		        	drawComment(c,drill.getComment()[i],y[i],paint);
				}
				break;
			default:
				break;
			}

			super.update(bitmap);
		}else{
			c.drawText("Loading ...",500,350,paint);
		}
	}
	
	// Two-digit tile code: tens digit is the suit, units digit the rank (1-9)
	private int getCode(String code){
		// For example, 35 gives 5+3*9-1=31, 11 gives 0 and 21 gives 9.
		int c=Integer.parseInt(code);
		return c%10+c/10*9-1;
	}
	
	/**
	 * Counts 1s as right and 2s as wrong, skipping 0s: 3 right and 1 wrong gives 75.0, and no
	 * answers gives 0 instead of dividing by zero.
	 */
	private float getRatio(){
		int r=0,w=0;
		for(byte x:result){
			if(x==1){
				r++;
			}else if(x==2){
				w++;
			}
		}
		return r+w==0?0:100f*r/(r+w);
	}
	
	private void drawComment(Canvas c,String s,int y,Paint paint){
		// Characters are laid out one by one from x=110, moving 36 pixels down and back to 110
		// once x passes 1120, except that a Japanese comma or full stop never starts a line. A '$'
		// draws the tile named by the next two characters and skips them. Digits and those two
		// marks advance 17 pixels, everything else 29.
		int x=110;
		for(int i=0;i<s.length();i++){
			char ch=s.charAt(i);
			if(ch=='、'||ch=='。'||x<=1120){
			}else{
				x=110;
				y+=36;
			}
			if(ch=='$'){
				c.drawBitmap(tile[getCode(s.substring(i+1,i+3))],null,new Rect(x+2,y-30,x+30,y+6),paint);
				i+=2;
			}else{
				c.drawText(Character.toString(ch),x,y,paint);
			}
			if((ch>='0'&&ch<='9')||ch=='、'||ch=='。'){
				x+=17;
			}else{
				x+=29;
			}
		}
	}

    @Override
    public boolean onTouch(Event e,int x,int y){
    	// Buttons see the touch first; the quiz reacts only when super returns false, and the
    	// touch always counts as handled.
    	if(!super.onTouch(e,x,y)){
	    	switch(state){
	    	case QUESTION:
	    		switch(e){
	    		case UP:
	    			if(sel>=0){
	    				state=State.ANSWER;
	    				// The answer is stored under the slot just shown, before any advance;
	    				// cursor wraps to 0 after the last slot.
	    				result[cursor]=(byte)(drill.getAnswer()==sel+1?1:2);
	    				if(context.isRegistered()){
	    					// Without registration cursor stays put, so saving keeps this question
	    					// current.
	    					cursor=(cursor+1)%max;
	    				}
	    				doDraw();
	    			}
	    			break;
	    		case MOVE:
	    			// Sliding off the pressed box clears the selection, so releasing there answers
	    			// nothing.
	    			if(sel>=0&&sel!=getSelection(x,y)){
	    				sel=-1;
	    				doDraw();
	    			}
	    			break;
	    		case DOWN:
	    			sel=getSelection(x,y);
	    			if(sel>=0){
	    				doDraw();
	    			}
	    			break;
	    		}
	    		break;
	    	case ANSWER:
	    		if(e==Event.UP){
			    	state=State.COMMENT;
	    	        addButton(button);
	    	        doDraw();
	    		}
	    		break;
	    	}
    	}
		return true;
    }
	
	private int getSelection(int x,int y){
		for(int i=0;i<3;i++){
			if(x>=CHOICE_X+i*CHOICE_SIZE&&x<CHOICE_X+(i+1)*CHOICE_SIZE-16&&y>=CHOICE_Y&&y<CHOICE_Y+280){
				return i;
			}
		}
		return -1;
	}
}
