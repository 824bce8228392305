package jp.co.pellarex.xgate;

import java.io.File;
import java.io.FilenameFilter;

/**
 * ディレクトリ内の特定のファイルの存在確認用ファイルフィルタ
 */
public class FileExtensionFilter implements FilenameFilter {

    private String _path;
    private String _extension;

    /**
     * コンストラクタ
     * @param path 対象ディレクトリのパス
     * @param extension 対象とするファイルの拡張子
     */
    public FileExtensionFilter(String path, String extension) {
        _path = path;
        _extension = extension;

        // The leading dot is added so that "txt" and ".txt" behave the same.
        if (!_extension.startsWith(".")) {
            _extension = new StringBuffer(".").append(_extension).toString();
        }
    }

    /**
     * このフィルターによってフィルターされるときに、指定したファイルが含まれるかどうかをテストする。
     * @param file ファイルが配置されているディレクトリ
     * @param filename ファイル特定のために使用されるファイル名
     * @return ファイルが含まれて入れば true
     */
    public boolean accept(File file, String filename) {
        // File.compareTo compares path strings, not resolved files, so a relative and an absolute
        // form of the same directory do not match. The extension test is case-sensitive.
        if(file.compareTo(new File(_path)) == 0 && filename.endsWith(_extension)) {
            return true;
        }
        return false;
    }

}
