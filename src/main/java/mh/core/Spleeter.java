/*
 * Separates a stereo WavFile in segments of T=512 STFT frames per channel. Each frame is
 * Hann-windowed and transformed with a 4096-point FFT. The magnitudes of the lowest F=1024 bins go
 * to both models, and their outputs become a soft ratio mask applied to the complex spectrum. The
 * masked frames are inverse-transformed and overlap-added into accumulators, and the finished
 * stretch of each segment goes to the sink in order, with its starting frame. Time is split into
 * STFT, inference and post-processing totals in the returned Stats, and meter.check() is polled
 * between steps.
 */
package mh.core;

import java.util.Arrays;

/** Two-model spectrogram-mask separation that reports through the same stats and sink as Mdx. */
final class Spleeter {

    /**
     * STEP equals T × HOP = 524,288 samples, the distance between the starts of consecutive
     * segments; BINS is FFT/2+1.
     */
    static final int BINS=2049,F=1024,FFT=4096,HOP=1024,SIZE=1048576,STEP=SIZE/2,T=512,TOP=128;
    private Spleeter() {}

    /**
     * Pads half a window onto the frame count, rounds up to whole hops, then rounds up to whole
     * segments. Example: 1,000,000 frames give (1,000,000+2,048+1,023)/1,024 = 979 hops, and
     * (979+511)/512 = 2 segments.
     */
    static int segments(int frames) { return ((frames+FFT/2+HOP-1)/HOP+T-1)/T; }

    static Mdx.Stats run(WavFile input,MdxModel vocals,MdxModel accompaniment,
                         Mdx.SegmentSink sink,Meter meter,RunLog log) throws Exception {
        Mdx.Stats stats=new Mdx.Stats();
        int hops=(input.frames+FFT/2+HOP-1)/HOP;
        int segments=segments(input.frames);
        double[] window=Fft.hann(FFT),re=new double[FFT],im=new double[FFT];
        Fft fft=new Fft(FFT);
        float[] inL=new float[FFT],inR=new float[FFT];
        // Frames are indexed as channel*T + b, so left-channel frames fill the first T rows and
        // right-channel frames the next T; spectra keep all BINS bins, magnitudes only F.
        float[] specR=new float[2*T*BINS],specI=new float[2*T*BINS];
        float[] mag=new float[2*T*F];
        float[] maskVocal=new float[mag.length],maskAccompaniment=new float[mag.length];
        double[] mask=new double[BINS];
        double[] accOutL=new double[STEP+FFT],accOutR=new double[STEP+FFT],accWeight=new double[STEP+FFT];
        int segment=0,done=0;
        while(segment<segments){
            meter.check();
            long t0=System.nanoTime();
            // Cleared so that a short last segment feeds the models zeros in its unused frames,
            // not the previous segment's magnitudes.
            Arrays.fill(mag,0f);
            int blocks=Math.min(T,hops-segment*T);
            // Windows are centred on hop positions, so each segment reads from half a window
            // before its start; for segment 0 the origin is -2,048.
            int origin=segment*STEP-FFT/2;
            for(int b=0;b<blocks;b++){
                input.read(origin+b*HOP,FFT,inL,inR);
                for(int channel=0;channel<2;channel++){
                    for(int i=0;i<FFT;i++){
                        re[i]=(channel==0?inL[i]:inR[i])*window[i];
                        im[i]=0;
                    }
                    fft.transform(re,im,false);
                    int frame=channel*T+b,spec=frame*BINS,freq=frame*F;
                    for(int bin=0;bin<BINS;bin++){
                        specR[spec+bin]=(float)re[bin];
                        specI[spec+bin]=(float)im[bin];
                    }
                    for(int bin=0;bin<F;bin++) mag[freq+bin]=(float)Math.hypot(re[bin],im[bin]);
                }
            }
            stats.stftNs+=System.nanoTime()-t0;
            t0=System.nanoTime();
            vocals.run(mag,maskVocal);
            meter.check();
            accompaniment.run(mag,maskAccompaniment);
            t0=System.nanoTime()-t0;
            stats.inferNs+=t0;
            if(log!=null) log.segment(t0);
            t0=System.nanoTime();
            for(int b=0;b<blocks;b++){
                meter.check();
                for(int channel=0;channel<2;channel++){
                    int frame=channel*T+b,spec=frame*BINS,freq=frame*F;
                    double tail=0;
                    for(int bin=0;bin<F;bin++){
                        double vocalPower=(double)maskVocal[freq+bin]*maskVocal[freq+bin];
                        double accompanimentPower=(double)maskAccompaniment[freq+bin]*maskAccompaniment[freq+bin];
                        // The vocal model's share of the combined power. The small constants keep
                        // the ratio defined and make it exactly 0.5 when both powers are zero.
                        mask[bin]=(vocalPower+5e-11)/(vocalPower+accompanimentPower+1e-10);
                        if(bin>=F-TOP) tail+=mask[bin];
                    }
                    // Bins above the model's range reuse the average of its top bins.
                    Arrays.fill(mask,F,BINS,tail/TOP);
                    // Mirrors bins into the upper half as complex conjugates and zeroes the
                    // imaginary parts at DC and Nyquist, so the spectrum is conjugate-symmetric
                    // before the inverse transform.
                    for(int bin=0;bin<BINS;bin++){
                        re[bin]=specR[spec+bin]*mask[bin];
                        im[bin]=(bin==0||bin==FFT/2)?0:specI[spec+bin]*mask[bin];
                        if(bin>0&&bin<FFT/2){
                            re[FFT-bin]=re[bin];
                            im[FFT-bin]=-im[bin];
                        }
                    }
                    fft.transform(re,im,true);
                    double[] out=channel==0?accOutL:accOutR;
                    int at=b*HOP;
                    // Applies the synthesis window and divides by FFT before adding into the
                    // accumulator at this frame's hop offset.
                    for(int i=0;i<FFT;i++) out[at+i]+=re[i]*window[i]/FFT;
                }
                // The sum of squared windows, divided out below to normalise the overlap-add.
                for(int i=0;i<FFT;i++) accWeight[b*HOP+i]+=window[i]*window[i];
            }
            segment++;
            // Samples are final only up to segment*STEP - FFT/2, where the next segment's windows
            // begin; the last segment releases everything up to input.frames.
            int until=segment==segments?input.frames:Math.min(input.frames,segment*STEP-FFT/2);
            int count=Math.max(0,until-done);
            float[] outL=new float[count],outR=new float[count];
            // at maps an output frame to its accumulator index relative to this segment's origin;
            // positions with negligible window weight stay zero.
            for(int i=0,at=done-origin;i<count;i++,at++) if(accWeight[at]>1e-12){
                outL[i]=(float)(accOutL[at]/accWeight[at]);
                outR[i]=(float)(accOutR[at]/accWeight[at]);
            }
            sink.segment(segment-1,segments,outL,outR,count,done);
            done=until;
            // Moves the FFT samples past STEP, which overlap the next segment, to the front,
            // because the next origin is STEP later; the rest is cleared.
            for(double[] accumulator:new double[][]{accOutL,accOutR,accWeight}){
                System.arraycopy(accumulator,STEP,accumulator,0,FFT);
                Arrays.fill(accumulator,FFT,accumulator.length,0);
            }
            stats.postNs+=System.nanoTime()-t0;
        }
        return stats;
    }
}
