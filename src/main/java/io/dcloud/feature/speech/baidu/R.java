package io.dcloud.feature.speech.baidu;

/* 
应用模块资源基类使用的
 */
public final class R{

	private R() {}
	
    public static final class id {
        private id() {}

		public static int voiceToTextAnimationLayout = 0x7f09034d;
		public static int voiceToTextAnimationIV = 0x7f09034c;
        public static int voiceDialogRootView = 0x7f09034a;
        public static int voiceDialogTitle = 0x7f09034b;
		public static int voiceDialogContent = 0x7f090349;
    }

        
    public static final class layout {
	    private layout() {}

		public static int speech_dialog=0x7f0c00bf;
    }
    
    public static final class drawable {
	    private drawable() {}
	    
	    public static int browser_voice_dialog_content_bg = 0x7f08005f;
        public static int voice_dialog_voice_icon = 0x7f0801d2;
        public static int default_ptr_rotate = 0x7f0800dc;
    }
    
    public static final class string {
	    private string() {}
	    
	     public static int dcloud_feature_speech_baidu_error_appkey_message_format = 0x7f1100d4;
	    public static int dcloud_feature_speech_baidu_error_appkey_not_match = 0x7f1100d5;
	    
	    public static int dcloud_feature_speech_baidu_error_no_audio_voice_assistant_get = 0x7f1100d6;
	    public static int dcloud_feature_speech_baidu_error_no_network = 0x7f1100d7;
	    public static int dcloud_feature_speech_baidu_exception_distinguish = 0x7f1100d8;
	    public static int dcloud_feature_speech_baidu_exception_distinguish_engine_idle = 0x7f1100d9;
	    public static int dcloud_feature_speech_baidu_exception_long_voice_distinguish_done = 0x7f1100da;
	    public static int dcloud_feature_speech_baidu_exception_not_call_release = 0x7f1100db;
	    public static int dcloud_feature_speech_baidu_fixmessage_check_appid_appkey_again = 0x7f1100dc;
	    public static int dcloud_feature_speech_baidu_msg_asset_check_done = 0x7f1100dd;
	    public static int dcloud_feature_speech_baidu_msg_asset_file_loss = 0x7f1100de;
	    public static int dcloud_feature_speech_baidu_msg_asset_file_loss_fix = 0x7f1100df;

	    
	    public static int dcloud_feature_speech_baidu_msg_file_path_check_done = 0x7f1100e0;
	    public static int dcloud_feature_speech_baidu_msg_file_path_not_exist = 0x7f1100e1;
	    public static int dcloud_feature_speech_baidu_msg_file_path_not_exist_fix = 0x7f1100e2;
	    public static int dcloud_feature_speech_baidu_msg_listening_now = 0x7f1100e3;
	    
	    public static int dcloud_feature_speech_baidu_msg_param_error_format = 0x7f1100e5;
	    public static int dcloud_feature_speech_baidu_msg_param_error_format_fix = 0x7f1100e6;
	    public static int dcloud_feature_speech_baidu_msg_param_error_format_fix_two = 0x7f1100e7;
	    public static int dcloud_feature_speech_baidu_msg_res_check_done = 0x7f1100e8;
	    public static int dcloud_feature_speech_baidu_msg_res_file_loss = 0x7f1100e9;
	    public static int dcloud_feature_speech_baidu_msg_res_file_loss_fix = 0x7f1100ea;
	    public static int dcloud_feature_speech_baidu_sb_text_check_again = 0x7f1100eb;
	    public static int dcloud_feature_speech_baidu_sb_text_error = 0x7f1100ec;
	    public static int dcloud_feature_speech_baidu_sb_text_fix_method = 0x7f1100ed;
	    public static int dcloud_feature_speech_baidu_sb_text_no_error_report = 0x7f1100ee;
	    public static int dcloud_feature_speech_baidu_sb_text_success_no_error = 0x7f1100ef;
	    public static int dcloud_feature_speech_baidu_sdk_fix_message_step = 0x7f1100f0;
	    public static int dcloud_feature_speech_baidu_text_appid_empty = 0x7f1100f1;
	    public static int dcloud_feature_speech_baidu_text_appid_fill = 0x7f1100f2;
	    public static int dcloud_feature_speech_baidu_text_appkey_empty = 0x7f1100f3;
	    public static int dcloud_feature_speech_baidu_text_appkey_fill = 0x7f1100f4;
	    public static int dcloud_feature_speech_baidu_text_check_android_permission = 0x7f1100f5;
	    public static int dcloud_feature_speech_baidu_text_check_android_so = 0x7f1100f6;
	    public static int dcloud_feature_speech_baidu_text_check_appid_appkey = 0x7f1100f7;
	    public static int dcloud_feature_speech_baidu_text_check_package_name = 0x7f1100f8;
	    public static int dcloud_feature_speech_baidu_text_copy_permission_from_manifest = 0x7f1100f9;
	    public static int dcloud_feature_speech_baidu_text_jni_dir = 0x7f1100fa;
	    public static int dcloud_feature_speech_baidu_text_jni_error_msg_one = 0x7f1100fb;
	    public static int dcloud_feature_speech_baidu_text_jni_error_msg_three = 0x7f1100fc;
	    public static int dcloud_feature_speech_baidu_text_jni_error_msg_two = 0x7f1100fd;
	    public static int dcloud_feature_speech_baidu_text_jni_fix_message = 0x7f1100fe;
	    public static int dcloud_feature_speech_baidu_text_loss_permission = 0x7f1100ff;
	    
	    public static int dcloud_feature_speech_baidu_text_recognition = 0x7f110100;
	    public static int dcloud_feature_speech_baidu_text_secretkey_empty = 0x7f110101;
	    public static int dcloud_feature_speech_baidu_text_secretkey_fill = 0x7f110102;
	    public static int dcloud_feature_speech_baidu_text_vertify_offline_bsg = 0x7f110103;
	    public static int dcloud_feature_speech_baidu_text_vertify_out_audio = 0x7f110104;    
    }
}
