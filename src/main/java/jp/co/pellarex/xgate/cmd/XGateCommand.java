package jp.co.pellarex.xgate.cmd;

/**
 * Holds a command name with no setter. It is passed to showError as the command to go back to.
 */
public class XGateCommand {
    private String command;
	
   /**
    * この型のインスタンスを生成する
    *@param cmd コマンド
	*/
    public XGateCommand(String cmd){
        command = cmd;
    } 

   /**
    * コマンドを取得する
    * @return コマンド
	*/
    public String getCommand(){
        return command;
    }
}
