package com.epson.epos2;

/**
 * コールバックコードを保持するクラスです。
 * <p>
 * 各クラスに定義されたコールバックコードは、このクラスに定義された値を元に使用されています。
 * </p>
 */

public class Epos2CallbackCode {
    /**
     * 正常終了を表す値です。
     */
    public
    static final int CODE_SUCCESS =                         0;

    /**
     * 通信がタイムアウトしたことを表す値です。
     */
    public
    static final int CODE_ERR_TIMEOUT =                    1;

    /**
     * 対象のプリンタが接続されていないことを表す値です。
     */
    public
    static final int CODE_ERR_NOT_FOUND =                  2;

    /**
     * 復帰可能なエラーが発生したことを表す値です。
     */
    public
    static final int CODE_ERR_AUTORECOVER =                3;

    /**
     * プリンタのカバーが開いていることを表す値です。
     */
    public
    static final int CODE_ERR_COVER_OPEN =                 4;

    /**
     * プリンタが若しくはカッターでエラーが発生したことを表す値です。
     */
    public
    static final int CODE_ERR_CUTTER =                     5;

    /**
     * プリンタ内部または給紙系にエラーが発生したことを表す値です。
     */
    public
    static final int CODE_ERR_MECHANICAL =                 6;

    /**
     * ロール紙が無いことを表す値です。
     */
    public
    static final int CODE_ERR_EMPTY =                      7;

    /**
     * 復帰不可能なエラーが発生したことを表す値です。
     *
     * プリンタ側に用意されている復帰操作を行うと復帰します。
     */
    public
    static final int CODE_ERR_UNRECOVERABLE =              8;

    /**
     * システムエラーが発生したことを表す値です。
     *
     * プリンタの電源を入れ直してください。
     */
    public
    static final int CODE_ERR_SYSTEM =                     9;

    /**
     * 通信エラーが発生したことを表す値です。
     */
    public
    static final int CODE_ERR_PORT =                       10;

    /**
     * Window は無効ですことを表す値です。
     */
    public
    static final int CODE_ERR_INVALID_WINDOW =             11;

    /**
     * スプール内にデータが無いことを表す値です。
     */
    public
    static final int CODE_ERR_JOB_NOT_FOUND =              12;

    /**
     * スプーラーでプリント処理が行われていることを表す値です。
     */
    public
    static final int CODE_PRINTING =                        13;

    /**
     * プリントのジョブ（スプール）に失敗したことを表す値です。
     */
    public
    static final int CODE_ERR_SPOOLER =                    14;

    /**
     * バッテリー警告があることを表す値です。
     */
    public
    static final int CODE_ERR_BATTERY_LOW =                15;

    /**
     * プリンタが不正な値を返却したことを表す値です。
     */
    public
    static final int CODE_ERR_FAILURE =                    255;
}
