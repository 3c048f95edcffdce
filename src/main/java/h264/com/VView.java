/*
 * Reads an Annex B H.264 stream wholly into memory, takes the picture size and frame time from its
 * first SPS, and hands out decoded frames as opaque ARGB Bitmaps, one per GetNextPic call.
 * SetRawFile must come first; it decodes one frame to learn the cropped size, then rewinds.
 * Running off the end rewinds and counts a play, while reset rewinds and keeps the count.
 */
package h264.com;

import android.graphics.Bitmap;

import org.jcodec.codecs.h264.BufferH264ES;
import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.Frame;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.scale.ColorUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

// Decodes a raw H.264 clip (Annex B) frame by frame into Bitmaps, with jcodec.
public class VView {

	/**
	 * Whole clip; reset wraps a fresh copy each time, so a restart never sees an advanced buffer
	 * position.
	 */
	private byte[] mRaw=null;
	private BufferH264ES mStream=null;
	private H264Decoder mDecoder=null;
	/**
	 * Decode buffer sized by the SPS; while it is null, GetNextPic returns null.
	 */
	private Picture mPicture=null;

	private int width=0;
	private int height=0;
	private int frameNumber=0;
	private int played=0;
	/**
	 * Milliseconds per frame, 40 unless the SPS carries timing info.
	 */
	private int timePerFrame=40;

	// Takes the whole clip and starts at its first frame; a stream that cannot be read gives no picture.
	public void SetRawFile(InputStream in) {
		mPicture=null;
		timePerFrame=40;
		try {
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			byte[] buf=new byte[8192];
			int n;
			while((n=in.read(buf))>0){
				out.write(buf,0,n);
			}
			mRaw=out.toByteArray();
			ByteBuffer nals=ByteBuffer.wrap(mRaw.clone());
			ByteBuffer nal;
			while((nal=H264Utils.nextNALUnit(nals))!=null){
				if(NALUnit.read(nal).type==NALUnitType.SPS){
					SeqParameterSet sps=H264Utils.readSPS(nal);
					Size size=H264Utils.getPicSize(sps);
					mPicture=Picture.create(size.getWidth(),size.getHeight(),ColorSpace.YUV420J);
					// The stream's own timing: two ticks a frame.
					if(sps.vuiParams!=null&&sps.vuiParams.timingInfoPresentFlag){
						// For example, numUnitsInTick 1 and timeScale 50 give 2000*1/50 = 40 ms;
						// the integer division truncates.
						timePerFrame=2000*sps.vuiParams.numUnitsInTick/sps.vuiParams.timeScale;
					}
					break;
				}
			}
		}catch(IOException e){
			// mPicture stays null: no picture.
		}
		// The first frame gives the picture size.
		reset();
		GetNextPic();
		reset();
	}

	public Bitmap GetNextPic() {
		if(mPicture==null){
			return null;
		}
		try {
			Packet packet=mStream.nextFrame();
			// Wraps only after at least one frame was decoded, so a stream with no frames returns
			// null instead of counting plays.
			if(packet==null&&frameNumber>0){
				played++;
				reset();
				packet=mStream.nextFrame();
			}
			if(packet==null){
				return null;
			}
			Frame frame=mDecoder.decodeFrame(packet.getData(),mPicture.getData());
			frameNumber++;
			Picture pic=frame.cropped();
			width=pic.getWidth();
			height=pic.getHeight();
			Picture rgb=Picture.create(width,height,ColorSpace.RGB);
			ColorUtil.getTransform(pic.getColor(),ColorSpace.RGB).transform(pic,rgb);
			byte[] d=rgb.getPlaneData(0);
			int[] pixels=new int[width*height];
			for(int i=0;i<pixels.length;i++){
				// The RGB bytes are signed, shifted down by 128; adding 128 restores 0 to 255, so
				// -128 becomes 0.
				pixels[i]=0xff000000|(d[3*i]+128)<<16|(d[3*i+1]+128)<<8|(d[3*i+2]+128);
			}
			Bitmap bitmap=Bitmap.createBitmap(pixels,width,height,Bitmap.Config.ARGB_8888);
			bitmap.setHasAlpha(false);
			return bitmap;
		}catch(RuntimeException e){
			return null;
		}
	}

	// Starts the clip over from its first frame; the play count stays.
	public void reset() {
		if(mRaw!=null){
			mStream=new BufferH264ES(ByteBuffer.wrap(mRaw.clone()));
			mDecoder=new H264Decoder();
		}
		frameNumber=0;
	}

	public void resetPlayed() {
		played=0;
	}

	public int getPlayed() {
		return played;
	}

	public int getFrameNumber() {
		return frameNumber;
	}

	public int getTimePerFrame() {
		return timePerFrame;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
