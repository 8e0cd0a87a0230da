/*
 * Loads a bank of indexed-colour frames from a length-prefixed resource and turns each frame into
 * a PNG that Image.createImage can decode. It does this by splicing a shared palette chunk, the
 * frame's raw scanlines in a stored deflate block and checksums taken from the file into a fixed
 * PNG template. Both constructors go through load, which reads the header and optionally rewrites
 * the palette through convertPalette. It then writes IHDR, PLTE, optional tRNS, IDAT and IEND for
 * each frame, flipping pixel bytes and mirroring offsets when requested. crc32 supplies header and
 * palette checksums from a lazily built table shared by all instances, paintFrame draws a frame at
 * its stored offset, and getCached reuses banks looked up in GameMidlet by lowercased name and
 * flags.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBank {

   /**
    * Overall bank height from header byte 2; load uses it to mirror vertical offsets of vertically
    * flipped frames, and getHeight2 returns it.
    */
   private int height;

   /**
    * Overall bank width from header byte 1; load uses it to mirror horizontal offsets of
    * horizontally flipped frames.
    */
   private int width;

   /**
    * One image per frame; an entry stays null when the frame has zero width or height or when load
    * stops on an exception.
    */
   public Image[]     images;

   /**
    * Per-frame x offset, which paintFrame reads as unsigned 0 to 255.
    */
   public byte[]      xOffsets;

   /**
    * Per-frame y offset, which paintFrame reads as signed -128 to 127.
    */
   public byte[]      yOffsets;

   /**
    * Tint weights come from bytes 22 to 24 read through GameCanvas.readResourceByte, each 0 to 255
    * out of 256.
    */
   public final static int redMul=GameCanvas.readResourceByte(22)&0xFF;

   public final static int greenMul=GameCanvas.readResourceByte(23)&0xFF;
   
   public final static int blueMul=GameCanvas.readResourceByte(24)&0xFF;
   
   /**
    * The tint target is prescaled to (256-mul)*target*256 so convertPalette only adds it before
    * shifting right by 16; with redMul 128 and target 255 this is 128*255*256 = 8355840.
    */
   public final static int redOffset=(256-redMul)*(GameCanvas.readResourceByte(25)&0xFF)*256;

   public final static int greenOffset=(256-greenMul)*(GameCanvas.readResourceByte(26)&0xFF)*256;
   
   public final static int blueOffset=(256-blueMul)*(GameCanvas.readResourceByte(27)&0xFF)*256;
   
   /**
    * Returns a new array of numColors*3 RGB bytes, copied from index 4 of paletteData (count byte
    * at index 3) and converted by mode; any mode other than 256, 16 or 4096 returns the copy
    * unchanged. Each channel is lifted to 8.8 fixed point so weighted sums can be shifted back by
    * 16.
    */
   public byte[] convertPalette(int convertTo, byte[] paletteData) {
      int numColors=paletteData[3]&0xFF;
      // a count of 0 means 256 colors
      if(numColors==0)
         numColors=256;
      byte[] palette=new byte[numColors*3];
      System.arraycopy(paletteData,4,palette,0,palette.length);
      for(int i=0;i<palette.length/3;i++) {
         int r=(palette[3*i+0]&0xFF)<<8;
         int g=(palette[3*i+1]&0xFF)<<8;
         int b=(palette[3*i+2]&0xFF)<<8;
         switch(convertTo) {
         case 256: // convert to grayscale
            // Weights 0x26, 0x4B and 0xE sum to 127 out of 256, so white gives 65280*127>>16 =
            // 126; the same value goes to all three channels.
            int t=r*0x26+g*0x4B+b*0xE;
            palette[3*i+0]=(byte)(t>>16);
            palette[3*i+1]=(byte)(t>>16);
            palette[3*i+2]=(byte)(t>>16);
            break;
         case 16: // tint with the configured color
            // Each channel becomes (c*mul + (256-mul)*target)/256, a blend towards the target;
            // with mul 128, target 255 and c 0 the result is 127.
            r*=redMul;
            g*=greenMul;
            b*=blueMul;
            r+=redOffset;
            g+=greenOffset;
            b+=blueOffset;
            palette[3*i+0]=(byte)(r>>16);
            palette[3*i+1]=(byte)(g>>16);
            palette[3*i+2]=(byte)(b>>16);
            break;
           case 4096: // scale by alphaFactor and lift towards white
               // Each channel becomes (c*alphaFactor + (256-alphaFactor-alphaBias)*255)/256;
               // alphaFactor 256 with alphaBias 0 leaves c unchanged, and only the low byte of the
               // shifted sum is stored.
               r*=alphaFactor;
               g*=alphaFactor;
               b*=alphaFactor;
               r+=(256-alphaFactor-alphaBias)*255*256;
               g+=(256-alphaFactor-alphaBias)*255*256;
               b+=(256-alphaFactor-alphaBias)*255*256;
               palette[3*i+0]=(byte)(r>>16);
               palette[3*i+1]=(byte)(g>>16);
               palette[3*i+2]=(byte)(b>>16);
               break;
            default:
               break;
            }
         }
      return palette;
   }

   /**
    * load copies these pieces by offset: signature and IHDR at 0 to 28, tRNS at 29 to 41, IDAT
    * type and zlib header at 42 to 47, IEND at 49 to 60 and the PLTE header at 61 to 68. load
    * fills in the IHDR size and the PLTE and IDAT lengths.
    */
   public final static byte[] pngTemplate={
         // PNG signature
         (byte)0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A,
         // IHDR
         0, 0, 0, 13, 'I', 'H', 'D', 'R', // chunk length, chunk type
         0, 0, 0, 0, // image width (low bytes at index 18)
         0, 0, 0, 0, // image height (low bytes at index 22)
         8, 3, 0, 0, 0, // bit depth, indexed color, compression, filter, interlace
         // tRNS (index 29)
         0, 0, 0, 1, 't', 'R', 'N', 'S', // chunk length, chunk type
         0, // palette entry 0 is transparent
         64, (byte)0xE6, (byte)0xD8, 102, // crc32
         // IDAT (index 42)
         'I', 'D', 'A', 'T', // chunk type
         0x78, (byte)0xDA, // zlib header
         1,
         // IEND (index 49)
         0, 0, 0, 0, 'I', 'E', 'N', 'D', // chunk length, chunk type
         (byte)0xAE, 'B', 0x60, (byte)0x82, // crc32
         // PLTE (index 61)
         0, 0, 0, 0, 'P', 'L', 'T', 'E'}; // chunk length, chunk type

   // writes a stored deflate block header: final flag, length and its complement
   public int writeChunkHeader(byte[] data,int pos, int length, boolean done) {
      // Byte 1 sets BFINAL with BTYPE 00 (stored); LEN and NLEN are little-endian, so length 528
      // gives 10 02 EF FD. Returns the index where raw data starts; a 255x255 frame needs 65280
      // bytes, within the 65535 limit.
      data[pos++]=(byte)(done?1:0);
      data[pos++]=(byte)(length&0xFF);
      data[pos++]=(byte)((length>>8)&0xFF);
      data[pos++]=(byte)((65535-length)&0xFF);
      data[pos++]=(byte)((65535-length)>>8&0xFF);
      return pos;
   }
   
   /**
    * Big-endian, the byte order PNG uses for chunk lengths and CRCs.
    */
   private void writeInt(byte[] data, int pos, int value) {
      data[pos++]=(byte)(value>>24);
      data[pos++]=(byte)(value>>16);
      data[pos++]=(byte)(value>>8);
      data[pos]=(byte)value;
   }
   
   /**
    * pos is the first row's filter byte and rows are width+1 bytes apart; each row's pixel bytes
    * are reversed by width/2 swaps from both ends, leaving filter bytes in place. Swapping bytes
    * mirrors the decoded picture only for rows stored with filter type 0.
    */
   public void flipHorizontal(byte[] data, int pos,int width, int height) {
      pos++; // skip filter byte
      for(int j=height-1;j>=0;) {
         int pa=pos;
         int pb=pos-1+width;
         for(int k=width/2-1;k>=0;) {
            k--;
            byte t=data[pa];
            data[pa++]=data[pb];
            data[pb--]=t;
         }
         pos+=1+width;
         j--;
      }
   }
   
   public void flipVertical(byte[] data, int pos,int width, int height) {
      // pa starts at the first row's pixels and pb at the last row's; after each row pair pa skips
      // the next filter byte and pb steps back 2*width+1 to the previous row's pixels. With odd
      // height the middle row is not moved.
      int pa=pos+1;
      int pb=pos+1+(width+1)*(height-1);
      for(int i=height/2-1;i>=0;) {
         for(int j=width-1;j>=0;) {
            byte t=data[pa];
            data[pa++]=data[pb];
            data[pb++]=t;
            j--;
         }
         pa+=1;
         pb-=1+2*width;
         i--;
      }
   }

   /**
    * Zero when load never reached the frame count, as with a missing resource.
    */
   public int getImageCount() {
      if (images==null) {
         return 0;
      } else {
         return images.length;
      }
   }

   public int getImageHeight(int img) {
      if (images[img]==null) {
         return 0;
      } else {
         return images[img].getHeight();
      }
   }

   public int getHeight2() {
      return height;
   }

   public Image getImage(int img) {
      return images[img];
   }

   public int getImageWidth(int img) {
      if (images[img]==null) {
         return 0;
      } else {
         return images[img].getWidth();
      }
   }

   public int getWidth2() {
      return width;
   }

   /**
    * Exceptions while reading or decoding end loading silently, leaving the remaining frames null.
    */
   public void load(int flags,String name) {
      try {
         byte[] buffer1=null;
         InputStream in=GameMidlet.GetResourceStream(name);
         if (in==null) {
            return;
         }
         // Two-byte little-endian length prefix: 0x10 then 0x02 gives a 528-byte body.
         byte[] buffer=new byte[in.read()&0xFF|in.read()<<8];
         readFully(in,buffer);
         in.close();
         // Bits 0x20 and 0x40 of header byte 0 say the file also stores checksums for horizontally
         // and vertically flipped pixel data.
         boolean flipHorizontal=(buffer[0]&0x20)==0x20;

         // Width
         width=(buffer[1]&0xFF);
         // Height
         height=(buffer[2]&0xFF);
         boolean flipVertical=(buffer[0]&0x40)==0x40;
         // A clear bit 0x04 means the palette count, entries and their 4-byte CRC come before the
         // frame table.
         boolean indexTable=(buffer[0]&4)==0;
         // flags select a palette conversion; the last matching one wins
         if ((flags&0x100)>0) {
            buffer1=convertPalette(256,buffer);
         }
         if ((flags&0x10)>0) {
            buffer1=convertPalette(16,buffer);
         }
         if ((flags&0x200)>0) {
            // The bytes ReadBytes returns are used directly as palette entries.
            buffer1=GameMidlet.ReadBytes("/k42.hex");
         }
         if ((flags&0x1000)>0) {
            buffer1=convertPalette(4096,buffer);
         }
         int n=0;
         if (buffer1==null) {
            // palette as stored in the file
            n=(buffer[3]&0xFF)*3;
            // a count of 0 means 256 colors
            if(n==0) {
               n=256*3;
            }
         } else {
            n=buffer1.length;
         }
         // bank is a complete PLTE chunk of 4-byte length, type, n palette bytes and CRC, built
         // once and copied into every frame.
         byte[] bank=new byte[12+n];
         System.arraycopy(pngTemplate,61,bank,0,8);
         bank[2]=(byte)(n>>8&0xFF);
         bank[3]=(byte)(n&0xFF);
         // write PLTE and its CRC32
         if (buffer1==null) {
            // Copies the stored palette together with the 4 CRC bytes that follow it in the file.
            System.arraycopy(buffer,4,bank,8,n+4);
         } else {
            System.arraycopy(buffer1,0,bank,8,n);
            // Converted colours need a fresh CRC over type and data, bank[4] up to bank[8+n].
            writeInt(bank,8+n,crc32(4,8+n,bank));
         }

         // Skips palette and CRC only when the header says they are present.
         int i=4+(indexTable?n+4:0);

         images=new Image[buffer[i++]];
         xOffsets=new byte[images.length];
         yOffsets=new byte[images.length];
         for (int j1=0; j1<images.length; j1++) {
            // Horizontal offset of the frame
            xOffsets[j1]=buffer[i++];
            int width=(buffer[i++]&0xFF);
            // A zero-width frame carries no pixel data or checksums, only the two remaining header
            // bytes.
            if (width==0) {
               // skip vertical offset and height
               i+=2;
               continue;
            }
            // Vertical offset of the frame
            yOffsets[j1]=buffer[i++];
            int height=(buffer[i++]&0xFF);
            // A zero-height frame also carries no pixel data, so the next frame's header follows
            // directly.
            if (height==0) {
               continue;
            }
            // one filter byte in front of each row
            int n2=(width+1)*height;

            // 33 bytes of signature and IHDR, the PLTE chunk, 10 for IDAT length, type and zlib
            // header, 5 for the block header, n2 pixel bytes, 8 for Adler32 and CRC and 12 for
            // IEND make 68 fixed bytes. Another 13 are added for tRNS unless flag 0x40 omits it.
            byte[] buffer2=new byte[68+bank.length+n2+((flags&0x40)==0?13:0)];
            int a=33+bank.length;
            //   PNG signature and IHDR
            System.arraycopy(pngTemplate,0,buffer2,0,29);
            // Width and height
            buffer2[18]=(byte)(width>>8&0xFF);
            buffer2[19]=(byte)(width&0xFF);
            buffer2[22]=(byte)(height>>8&0xFF);
            buffer2[23]=(byte)(height&0xFF);
            // IHDR crc32
            writeInt(buffer2,29,crc32(12,29,buffer2));
            //   PLTE
            System.arraycopy(bank,0,buffer2,33,bank.length);
            if ((flags&0x40)==0) {
               //   tRNS
               System.arraycopy(pngTemplate,29,buffer2,a,13);
               a+=13;
            }
            //   IDAT Length
            writeInt(buffer2,a,11+n2);
            // The IDAT length just written is 11+n2: 2 zlib bytes, 5 block header bytes, the
            // pixels and 4 Adler32 bytes.
            a+=4;
            //   IDAT type and zlib header
            System.arraycopy(pngTemplate,42,buffer2,a,6);
            a+=6;
            // IDAT headerdata
            int initial=writeChunkHeader(buffer2,a,n2,true);
            System.arraycopy(buffer,i,buffer2,initial,n2);
            // next points at the checksum pairs that follow this frame's pixels.
            int next=i+n2;
            // the file stores an Adler32/CRC32 pair for each flip variant;
            // skip selects the matching one, total is the size of all pairs
            int skip=0;
            int total=8;
            // Pairs are ordered plain, horizontal, vertical, both; with both variants stored and
            // both flips requested, skip ends at 24 and total at 32, selecting the fourth pair.
            if (flipHorizontal) {
               if ((flags&0x20)!=0) {
                  flipHorizontal(buffer2,initial,width,height);
                  skip=total;
                  // Mirrors the offset within the bank: bank width 40, x 5 and frame width 10 give
                  // 25.
                  xOffsets[j1]=(byte)(this.width-xOffsets[j1]-width);
               }
               total+=8;
            }
            if (flipVertical) {
               if ((flags&0x400)!=0) {
                  flipVertical(buffer2,initial,width,height);
                  skip=total;
                  yOffsets[j1]=(byte)(this.height-yOffsets[j1]-height);
               }
               total+=8;
               if (flipHorizontal) {
                  if ((flags&0x20)!=0&&(flags&0x400)!=0) skip=total;
                  total+=8;
               }
            }
            a=initial+n2;
            next+=skip;
            // Adler32 and IDAT crc32
            System.arraycopy(buffer,next,buffer2,a,8);
            // Steps past every pair, not only the chosen one, to reach the next frame's header.
            i=next+(total-skip);
            a+=8;
            //   IEND
            System.arraycopy(pngTemplate,49,buffer2,a,12);
            a+=12;
            images[j1]=Image.createImage(buffer2,0,buffer2.length);
         }
      } catch (Exception _ex) {
      }
      System.gc();
   }

   public ImageBank(int flags,int index) {
      // Index 7 gives "/k07.hex" and 12 gives "/k12.hex".
      load(flags,"/k"+(index<10?"0":"")+index+".hex");
   }

   public ImageBank(int flags,String name) {
      load(flags,name);
   }

   /**
    * Filled by the first crc32 call and shared by every instance.
    */
   public static long[] crcTable;

   /**
    * CRC-32 with the reflected polynomial 0xEDB88320 used by PNG, over buffer[begin] up to but
    * excluding buffer[until]. load passes chunk type and data but not the length field.
    */
   public static int crc32(int begin,int until,byte[] buffer) {
      long c=0;
      if (crcTable==null) {
         crcTable=new long[256];
         for (int n=0; n<256; n++) {
            c=n;
            for (int k=7; k>=0; k--) {
               boolean lowest=(c&1)==1;
               c>>=1;
               if (lowest) c^=0xEDB88320L;
            }
            crcTable[n]=c;
         }
      }
      c=0xFFFFFFFFL;
      for (int n=begin; n<until; n++) {
         // Masking with 0xFF drops the sign extension of the byte before it indexes the table.
         c=crcTable[(int)((c^buffer[n])&0xFF)]^(c>>8);
      }
      return (int)(c^0xFFFFFFFFL);
   }

   /**
    * readFully
    * 
    * Reads up to length bytes of the InputStream into the buffer, starting at begin
    */
   public static void readFully(InputStream in,byte[] buffer,int begin,int length) {
      try {
         do {
            // Loops because read may return fewer bytes than asked; it stops on -1 at end of
            // stream, and an exception ends it silently with the rest of buffer unchanged.
            int n=in.read(buffer,begin,length);
            begin+=n;
            length-=n;
            if (n==-1) break;
         } while (length>0);
      } catch (Exception ioe) {
      }
   }

   public static void readFully(InputStream in,byte[] buffer) {
      readFully(in,buffer,0,buffer.length);
   }

   public static int alphaBias;
   public static int alphaFactor;

   public void paintFrame(Graphics g,int imageIndex,int x,int y) {
      // The x offset is added unsigned and the y offset signed.
      x+=xOffsets[imageIndex]&0xFF;
      if (imageIndex<images.length&&images[imageIndex]!=null) {
         y+=yOffsets[imageIndex];
         g.drawImage(images[imageIndex],x,y,Graphics.TOP|Graphics.LEFT);
      }
   }
   /**
    * On a miss the new bank is built from the lowercased name with flags m, and name, bank and
    * flags are recorded at slot n, the sName length read before IncreaseGraphicsCach runs.
    * Exceptions are swallowed and whatever b holds at that point is returned.
    */
   public static ImageBank getCached(String name,int m) {
      ImageBank b=null;
      try {
          name=name.toLowerCase();
          b=GameMidlet.GetGraphicsObject(name,m);
          if (b==null) {
             int n=GameMidlet.sName.length;
             GameMidlet.IncreaseGraphicsCach(n);
             GameMidlet.sName[n]=name.toLowerCase();
             b=new ImageBank(m,name);
             GameMidlet.sImage[n]=b;
             GameMidlet.sFlags[n]=m;
          }
      } catch (Exception e) {}
      return b;
   }
   public static ImageBank getCached(String name) {
       return getCached(name,0);
    }
    public static ImageBank getCached(int n,int m) {
      // Uses the same two-digit "/kNN.hex" naming as the index constructor.
      return getCached("/k"+(n<10?"0":"")+n+".hex",m);
   }
}
