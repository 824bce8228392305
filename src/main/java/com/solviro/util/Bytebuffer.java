/*
 * Keeps a growable byte sequence as a window from begin_ up to end_ over a backing array, with
 * copy-on-write for storage it got from outside. Constructors that take a byte array or another
 * Bytebuffer only point at that storage and set shared_. Mutators that check the flag call detach
 * first, which copies the window into a private array starting at index 0. reserve and round size
 * new arrays, resize and append change the length, and one, two and four read and write big-endian
 * integers at offsets relative to begin_.
 */
package com.solviro.util;

/**
 * 可変長バイトバッファクラス.
 *
 */
public class Bytebuffer
{
    //========================================================================
    // API 

    /**
     * デフォルトコンストラクタ.
     */
    public Bytebuffer()
    {
        data_  = new byte[minunit_];
        shared_   = false;
        end_   = 0;
        begin_ = 0;
    }

    /**
     * サイズ指定コンストラクタ.
     */
    public Bytebuffer(int n)
    {
        // The backing array is sized by round, so n=100 gives 128 bytes; the first n bytes start
        // as zero because Java zero-fills new arrays.
        data_  = new byte[round(n)];
        shared_   = false;
        begin_ = 0;
        end_   = n;
    }

    /**
     * バイト列コンストラクタ.
     */
    public Bytebuffer(byte src[])
    {
        // No copy is made: the caller's array becomes the storage, and shared_ makes the first
        // write through a detaching method copy it first.
        data_  = src;
        shared_   = true;
        begin_ = 0;
        end_   = src.length;
    }
    public Bytebuffer(byte src[], int offset)
    {
        data_  = src;
        shared_   = true;
        begin_ = offset;
        end_   = src.length;
    }
    public Bytebuffer(byte src[], int offset, int length)
    {
        data_  = src;
        shared_   = true;
        begin_ = offset;
        // end_ is absolute in src, so the window covers offset up to offset+length-1.
        end_   = begin_ + length;
    }

    /**
     * Bytebuffer 派生コンストラクタ.
     */
    public Bytebuffer(Bytebuffer src)
    {
        data_  = src.data_;
        shared_   = true;
        begin_ = src.begin_;
        end_   = src.end_;
    }
    public Bytebuffer(Bytebuffer src, int offset)
    {
        data_  = src.data_;
        shared_   = true;
        // offset is relative to src's window, so the new begin_ is src.begin_ plus offset.
        begin_ = src.begin_ + offset;
        end_   = src.end_;
    }
    public Bytebuffer(Bytebuffer src, int offset, int length)
    {
        data_  = src.data_;
        shared_   = true;
        begin_ = src.begin_ + offset;
        end_   = begin_ + length;
    }

    /**
     * サイズを取得する.
     *
     * @return バッファサイズ.
     */
    public int length()
    {
        return end_ - begin_;
    }
    public int capacity()
    {
        // Counts from begin_ to the end of the backing array, so any room before begin_ is not
        // included.
        return data_.length - begin_;
    }

    /**
     * バッファサイズを指定長以上に拡張する.
     * n バイト以上の capacity 確保に使う.
     * length() の長さは保持される.
     *
     * @param minsize 許容サイズ（capacity）
     */
    public synchronized void reserve(int minsize)
    {
        // Only grows: when capacity is already enough nothing changes, not even a shared array. On
        // growth the window moves to index 0 of a fresh array of round(minsize) bytes, keeping
        // length().
        if(capacity() < minsize) {
            byte newdata[] = new byte[round(minsize)];
            System.arraycopy(data_, begin_, newdata, 0, end_ - begin_);
            data_ = newdata;
            shared_  = false;
            end_  -= begin_;
            begin_ = 0;
        }
    }
    /**
     * バッファサイズを変更する.
     * length の調整に使う. 拡張の際は 0 でクリアされる.
     * n バイト以上の capacity が必要な場合は reserve を使うこと.
     *
     * @param length 新しい長さ
     */
    public synchronized void resize(int length)
    {
        int m;

        if(length < 0) length = 0;
        m = begin_ + length;

        // m equal to end_ also takes this branch, which for a shared buffer just makes a private
        // copy of the same length.
        if(m >= end_) {
            // expanding
            if(shared_)
                detach();
            reserve(length);
            // Read after detach and reserve, because both can move the window to begin_=0 and
            // shift end_.
            int oldend = end_;
            end_ = begin_ + length;
            // Zero-fills only the new tail; growing from length 3 to 5 clears positions 3 and 4
            // relative to begin_.
            for(m = oldend; m < end_; m++)
                data_[m] = 0;
        } else {
            // shrinking
            end_ = m;
            if(shared_) {
                // detach copies only the shortened window, so the outside array is no longer
                // referenced.
                if(length > 0) detach();
                else {
                    // Length 0 on a shared buffer drops the external array in favour of a fresh
                    // minimum-size one.
                    data_  = new byte[minunit_];
                    shared_   = false;
                    end_   = 0;
                    begin_ = 0;
                }
            }
        }
    }

    /**
     * 配列を取得する.
     *
     * @return バッファの内容を含むバイト配列.
     */
    public synchronized byte[] array()
    {
        // Always a new array of exactly length() bytes; changes to it do not reach this buffer.
        byte newdata[] = new byte[end_-begin_];

        System.arraycopy(data_, begin_, newdata, 0, end_ - begin_);
        return newdata;
    }

    /**
     * バイトアクセス.
     *
     * @param pos バイトオフセット.
     * @return 1バイトのデータ（オフセット位置）
     */
    public synchronized byte at(int pos)
    {
        return data_[begin_ + pos];
    }
    /**
     * バイトアクセス（書き込み）
     *
     * @param pos バイトオフセット.
     * @param dat 1バイトのデータ（オフセット位置）.
     */
    public synchronized void at(int pos, byte dat)
    {
        if(shared_)
            detach();
        data_[begin_ + pos] = dat;
    }

    /**
     * 他のバッファの内容を末尾に追加する.
     *
     * @param バイト配列.
     */
    public synchronized Bytebuffer append(byte src[])
    {
        if(shared_)
            detach();

        // reserve may move the window to begin_=0, so end_ is read only after it as the copy
        // target.
        reserve(length() + src.length);
        System.arraycopy(src, 0, data_, end_, src.length);
        end_ += src.length;

        return this;
    }
    public synchronized Bytebuffer append(Bytebuffer src)
    {
        int srclen;

        if(shared_)
            detach();

        srclen = src.length();
        reserve(length() + srclen);
        System.arraycopy(
            src.data_, src.begin_,
            data_, end_,
            srclen
            );
        end_ += srclen;

        return this;
    }

    /**
     * 他のバッファの複製（上書き）.
     *
     * このバッファの先頭に、src バッファの内容をコピーする.
     * バッファ長の拡張は行わない.
     *
     * @param バイト配列.
     */
    public synchronized void overwrite(byte src[])
    {
        if(shared_)
            detach();

        // length() does not change; src must fit in the backing array from begin_, otherwise
        // System.arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(src, 0, data_, begin_, src.length);
    }
    public synchronized void overwrite(Bytebuffer src)
    {
        if(shared_)
            detach();

        System.arraycopy(src.data_, src.begin_, data_, begin_, src.length());
    }

    /**
     * バッファ部分参照.
     * このバッファの部分を参照したバッファを返す.
     */
    public Bytebuffer subset(int begin, int size)
    {
        Bytebuffer dst = new Bytebuffer(this, begin, size);
        // Clearing shared_ means writes through the result skip detach and land in the same array
        // as this buffer.
        dst.shared_ = false;
        return dst;
    }

    //========================================================================
    // utility member (primitive types)

    private synchronized void detach()
    {
        int len = end_ - begin_;
        // The copy's capacity is round(len); for example 40 bytes get a 64-byte array.
        byte[] newdata = new byte[round(len)];
        System.arraycopy(data_, begin_, newdata, 0, len);
        data_  = newdata;
        shared_   = false;
        end_  -= begin_;
        begin_ = 0;
    }
    public synchronized int one(int offset)
    {
        // Masking with 0xff gives an unsigned result from 0 to 255 instead of Java's signed byte.
        return (int)data_[begin_ + offset] & 0xff;
    }
    public synchronized void one(int offset, int val)
    {
        data_[begin_ + offset] = (byte)val;
    }
    public synchronized int two(int offset)
    {
        int r;

        offset += begin_;

        // Big-endian: bytes 0x12 then 0x34 read as 0x1234.
        r = (((int)data_[offset] & 0xff) << 8);
        offset++;
        r |= ((int)data_[offset]) & 0xff;

        return r;
    }
    public synchronized void two(int offset, int val)
    {
        offset += begin_;

        // Only the low 16 bits of val are stored, high byte first.
        data_[offset] = (byte)(val >> 8);
        offset++;
        data_[offset] = (byte)(val);
    }
    public synchronized int four(int offset)
    {
        int r;

        offset += begin_;

        // The first byte lands in the sign bit, so bytes 0xFF,0,0,0 read as -16777216.
        r = (((int)data_[offset] & 0xff) << 24);
        offset++;
        r |= (((int)data_[offset] & 0xff) << 16);
        offset++;
        r |= (((int)data_[offset] & 0xff) << 8);
        offset++;
        r |= ((int)data_[offset]) & 0xff;

        return r;
    }
    public synchronized void four(int offset, int val)
    {
        offset += begin_;

        data_[offset] = (byte)(val >> 24);
        offset++;
        data_[offset] = (byte)(val >> 16);
        offset++;
        data_[offset] = (byte)(val >> 8);
        offset++;
        data_[offset] = (byte)(val);
    }

    public synchronized Bytebuffer xor(Bytebuffer arg)
    {
        int len = length();
        // Only the overlap of both lengths is processed; with 10 and 4 bytes the first 4 are
        // combined and the rest stay as they were.
        if(len > arg.length()) len = arg.length();
        // Returns before detach when there is nothing to combine, so a shared array stays shared.
        if(len <= 0) return this;
        if(shared_) detach();
        for(int i = begin_, j = arg.begin_; len-- > 0; ) {
            data_[i++] ^= arg.data_[j++];
        }
        return this;
    }
    public synchronized Bytebuffer xor(byte[] arg)
    {
        int len = length();
        if(len > arg.length) len = arg.length;
        if(len <= 0) return this;
        if(shared_) detach();
        for(int i = begin_, j = 0; len-- > 0; ) {
            data_[i++] ^= arg[j++];
        }
        return this;
    }

    /**
     * 指定サイズ以上の確保サイズ.
     * 1024 未満は 32 から倍々にした値、それ以上は 1024 単位で切り上げた値.
     * @return 確保サイズ.
     */
    private static int round(int n)
    {
        // Below 1024 the size doubles from 32 until it reaches n: 100 gives 128, and 0 gives 32.
        if(n < 1024) {
            int i;
            for(i = minunit_; i < n; i*=2) ;
            return i;
        }
        // From 1024 up, rounds down to a multiple of 1024 and adds one block: 1500 gives 2048, and
        // exact multiples grow too, so 1024 gives 2048.
        return ((n/1024) * 1024) + 1024;
    }


    //========================================================================
    // protected & private member 

    // private constants
    private static final int minunit_ = 32;
    private static final int maxunit_ = 1024;

    // buffer data
    private byte  data_[];      // byte array
    /**
     * True while data_ may be referenced outside this buffer; the mutators that check it call
     * detach before writing.
     */
    private boolean  shared_;   // external reference flag
    private int   begin_;       // (primary) begin offset
    private int     end_;       // (primary) end offset

    
}
